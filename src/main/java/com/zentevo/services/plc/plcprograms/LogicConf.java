package com.zentevo.services.plc.plcprograms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The logic configuration of each container read, by container name: the tree of its functional
 * modules and the description of each section (the attributes of its sectionDesc/SRDesc: FMId,
 * activationCondition...).
 */
public class LogicConf
{
	private static final Map roots = new HashMap();
	private static final Map programDescs = new HashMap();

	/**
	 * A functional module: its name, id and sub-modules.
	 */
	public static class FuncModule
	{
		public final String name;
		public final String fmId;
		public final Collection childs = new ArrayList();

		public FuncModule(String name, String fmId)
		{
			this.name = name;
			this.fmId = fmId;
		}
	}

	/**
	 * @param descs section name -> Map of its description's attributes
	 */
	public static synchronized void init(String container, FuncModule root, Map descs)
	{
		roots.put(container, root);
		programDescs.put(container, descs);
	}

	public static synchronized boolean isInit(String container)
	{
		return roots.containsKey(container);
	}

	public static synchronized FuncModule getRootFuncModule(String container)
	{
		return (FuncModule) roots.get(container);
	}

	/**
	 * The description of the program's section, or null.
	 */
	public static synchronized Map getPlcProgramDesc(String container, PlcProgram prg)
	{
		Map descs = (Map) programDescs.get(container);
		return descs != null ? (Map) descs.get(prg.getName()) : null;
	}
}
