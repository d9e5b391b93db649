/*
 * Tree model that lists PLC programs under one folder per container, built from a single container
 * or from every container in a collection. reload rebuilds all children from scratch and logs a
 * warning for each container that has no programs. addPlcPrograms lays out a container either by
 * functional module, following the module hierarchy from LogicConf, or by task and section, with a
 * fixed Events task holding Timer and Evt sections. In both layouts a program name is added only
 * once. SFC programs get a node carrying their parsed chart, actions and transitions.
 */
package com.zentevo.services.plc.plcprograms.ui.tree;

import com.zentevo.services.plc.plcprograms.Logger;
import com.zentevo.services.plc.plcprograms.LogicConf;
import com.zentevo.services.plc.plcprograms.PlcProgram;
import com.zentevo.services.plc.plcprograms.PlcProgramContainer;
import com.zentevo.services.plc.plcprograms.PlcSection;
import com.zentevo.services.plc.plcprograms.PlcTask;
import com.zentevo.services.plc.plcprograms.parser.SFCProgramParser;
import com.zentevo.services.plc.plcprograms.variables.VariablesList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

public class PlcProgramTreeModel extends DefaultTreeModel
{
	/**
	 * Shared root whose children are removed and rebuilt on every reload.
	 */
	private PlcFolderTreeNode genRoot 				= new PlcFolderTreeNode("root");
	private PlcProgramContainer plcCtnr 	= null;
	private Collection plcCtnrCollection 	= null;
	private boolean isFunctionalView 		= false;
	
	public PlcProgramTreeModel(PlcProgramContainer plcCtnr,boolean isFunctionalView)
	{
		super(null);
		setRoot(genRoot);
		this.plcCtnr = plcCtnr;
		this.isFunctionalView = isFunctionalView;
	}
	
	public PlcProgramTreeModel(Collection plcCtnrCollection,boolean isFunctionalView)
	{
		super(null);
		setRoot(genRoot);
		plcCtnr = null;
		this.plcCtnrCollection = plcCtnrCollection;
		this.isFunctionalView = isFunctionalView;
	}
	
	public PlcProgramContainer getPlcProgramContainer()
	{
		return plcCtnr;
	}
	
	/**
	 * Returns a copy, so callers can iterate while remove edits the container's own collection; in
	 * collection mode plcCtnr is null and the list is empty.
	 */
	public Collection getPlcPrograms()
	{
		if (plcCtnr != null) return new ArrayList(plcCtnr.getPlcPrograms());
		return new ArrayList();
	}
	
	public VariablesList getVariables()
	{
		return plcCtnr.getVariables();
	}
	
	public VariablesList getUnsupportedVariables()
	{
		return plcCtnr.getUnsupportedVariables();
	}
	
	public Map getFunctionBlocks()
	{
		return plcCtnr.getFunctionBlocks();
	}
	
	/**
	 * Only acts in single-container mode, removing the program from the container's collection as
	 * well as its node from the tree.
	 */
	public void remove(PlcProgramTreeNode node)
	{
		if (node != null && plcCtnr != null)
		{
			plcCtnr.getPlcPrograms().remove(node.getPlcProgram());
			this.removeNodeFromParent(node);
			this.nodeStructureChanged(node.getParent());
		}
	}
	
	public void reload()
	{
		// Each per-container warning resets the flag, so the final "any file" warning fires only
		// when neither a container nor a collection was given; an empty collection logs nothing.
		boolean noProgramsError = false;
		genRoot.removeAllChildren();
		
		if (plcCtnr != null)
		{
			
	    	noProgramsError = plcCtnr.getPlcPrograms() == null || plcCtnr.getPlcPrograms().size()<=0;
			addPlcPrograms(plcCtnr);
			
			if (noProgramsError) 
			{
				noProgramsError = false;
				if (Logger.isWarnActive()) {
					Logger.warnToConsole("NO PROGRAMS IN FILE " + plcCtnr.getName());
				}
			}
		}
		else if (plcCtnrCollection != null)
		{
			for (Iterator iter = plcCtnrCollection.iterator();iter.hasNext();)
			{
				Object ctnr = iter.next();
				
				if (ctnr instanceof PlcProgramContainer)
				{
					PlcProgramContainer plcCtnr = (PlcProgramContainer) ctnr;
					noProgramsError  = plcCtnr.getPlcPrograms() == null || plcCtnr.getPlcPrograms().size()<=0;
					addPlcPrograms(plcCtnr);
					
					if (noProgramsError) 
					{
						noProgramsError = false;
						if (Logger.isWarnActive()) {
							Logger.warnToConsole("NO PROGRAMS IN FILE " + plcCtnr.getName());
						}
					}
				}			
			}
		}
		else
		{
			noProgramsError =true;	
		}
		
    	if (noProgramsError)
    	{
    		if (Logger.isWarnActive()) {
    			Logger.warnToConsole("NO PROGRAMS IN ANY FILE ");
    		}
    	}
    	
    	// Notifies tree listeners that the whole structure changed after the children were
    	// rebuilt.
    	super.reload();
	}
	
	/**
	 * Adds a folder per functional module under parent, depth-first, and returns module id to
	 * folder for the whole subtree; a null module yields an empty map. For example, module A with
	 * children B and C gives folders B and C under A and a map holding A, B and C.
	 */
	private Map buildFunctionnalSubTree(LogicConf.FuncModule fm,PlcFolderTreeNode parent)
	{
		Map res = new TreeMap();
			
		if (fm!=null)
		{
			PlcFolderTreeNode node = new FmPlcFolderTreeNode(fm.name);
			parent.add(node);
			res.put(fm.fmId,node);
			
			if (fm.childs != null)
			{
				for (Iterator iter=fm.childs.iterator();iter.hasNext();)
				{
					LogicConf.FuncModule curFm = (LogicConf.FuncModule) iter.next();
					res.putAll(buildFunctionnalSubTree(curFm,node));
				}
			}
		}
		
		return res;
	}
	
	private void addPlcPrograms(PlcProgramContainer plcCtnr)
	{
		if (plcCtnr == null) return;
		
		final PlcFolderTreeNode 	fileFolderNode  = new PlcFolderTreeNode(plcCtnr.getName());
		genRoot.add(fileFolderNode);
		
		// These folders are built on every call but attached only in the task layout; the
		// functional layout ignores them.
		final PlcFolderTreeNode 	taskFolderNode  = new PlcFolderTreeNode(new PlcTask("Task","Task"));
		
		final PlcFolderTreeNode 	evtTaskFolderNode  = new PlcFolderTreeNode(new PlcTask("Events","Events"));
		final PlcFolderTreeNode 	evtFolderNode  		= new PlcFolderTreeNode(new PlcSection("Evt","Events"));
		final PlcFolderTreeNode 	timeFolderNode  	= new PlcFolderTreeNode(new PlcSection("Timer","Events"));
		            
		Map fmFolderNodes = null;
		
		if (isFunctionalView)
		{
			LogicConf.FuncModule root = null;
			
			// Without LogicConf initialised for this container name, root stays null, no module
			// folders exist and the map is empty.
			if (LogicConf.isInit(plcCtnr.getName()))
			{
				root = LogicConf.getRootFuncModule(plcCtnr.getName());
			}
			
			fmFolderNodes = buildFunctionnalSubTree(root,fileFolderNode);
			
			final Collection plcPrograms = plcCtnr.getPlcPrograms();
			if (plcPrograms == null) return;	
			
			Map addedPrograms = new TreeMap(); 
			
	    	for (Iterator iter =plcPrograms.iterator();iter.hasNext();)
	    	{
	    		final PlcProgram prg = (PlcProgram) iter.next();
	    		
	    		Object plcProgramTreeNode;
	    		
	    		// Keyed by name, so a later program with the same name is skipped.
	    		if (addedPrograms.get(prg.getName()) == null)
	    		{
	    			if (prg.isSFC())
					{
						SFCProgramParser parser = new SFCProgramParser(prg,plcCtnr);
						plcProgramTreeNode = new SFCProgramTreeNode(prg,parser.getChartProgram());
						((SFCProgramTreeNode)plcProgramTreeNode).addActions(parser.getActionsNode());
						((SFCProgramTreeNode)plcProgramTreeNode).addTransitions(parser.getTransitionNode());
					}			    		
	    			else
	    			{
	    				plcProgramTreeNode = new PlcProgramTreeNode(prg);
	    			}
	    		
	    			Map progDesc = LogicConf.getPlcProgramDesc(plcCtnr.getName(),prg);
	    			if (progDesc != null)
	    			{
	    				String fmId = (String) progDesc.get("FMId");
	    				// In functional view, a program is placed only when its description has an
	    				// FMId; programs without one do not appear in the tree. The id is looked
	    				// up among the module folders just built.
	    				if (fmId != null)
	    				{
	    					PlcFolderTreeNode fm = (PlcFolderTreeNode) fmFolderNodes.get(fmId);
	    					fm.add((MutableTreeNode) plcProgramTreeNode);
	    				}
	    			}
	    			
	    			addedPrograms.put(prg.getName(),prg);
	    		}
	    	}
		}
		else
		{
			// Task layout: the container folder holds a Task folder with one folder per task and
			// an Events folder holding Timer and Evt.
			final PlcFolderTreeNode 	typeFolderNode	 	= fileFolderNode;
			
			final Map folders = new TreeMap();
			final Map sections 	= new TreeMap();
			final Map events 	= new TreeMap();
			
			
			typeFolderNode.add(taskFolderNode);
			typeFolderNode.add(evtTaskFolderNode);
			
			folders.put(evtTaskFolderNode.getUserObject(),evtTaskFolderNode);
			evtTaskFolderNode.add(timeFolderNode);
			evtTaskFolderNode.add(evtFolderNode);
			
			events.put(timeFolderNode.getUserObject(),timeFolderNode);
			events.put(evtFolderNode.getUserObject(),evtFolderNode);
			
			// Pre-fills the Events task's section map, so programs whose task matches it as a
			// TreeMap key reuse the Timer and Evt folders instead of getting new ones.
			sections.put(evtTaskFolderNode.getUserObject(),events);	
			
			final Collection plcPrograms = plcCtnr.getPlcPrograms();
			if (plcPrograms == null) return;	
			
			Map addedPrograms = new TreeMap(); 
			
	    	for (Iterator iter =plcPrograms.iterator();iter.hasNext();)
	    	{
	    		final PlcProgram prg = (PlcProgram) iter.next();
	    		final PlcTask task = prg.getTask();
	    		
	    		
	        	// sections maps each task to its own map from section to folder; folders maps each
	        	// task to its folder node.
	        	Object value = sections.get(task);
	    		if (value ==null)
	    		{
	    			value = new TreeMap();
	    			final PlcFolderTreeNode taskNode = new PlcFolderTreeNode(prg.getTask());
	    			sections.put(task,value);
	    			folders.put(task,taskNode);
	    			
	    			// Only when the task's first program is not in an event section does its
	    			// folder get "section" and "SR" subfolders and get attached under the Task
	    			// folder.
	    			if (!prg.getSection().isEvent())
	    			{
	    				final PlcSection section1 = new PlcSection("section",task.getId());
	    				final PlcSection section2 = new PlcSection("SR",task.getId());
	    				final PlcFolderTreeNode sectionNode1 = new PlcFolderTreeNode(section1);
	    				final PlcFolderTreeNode sectionNode2 = new PlcFolderTreeNode(section2);
	    				taskNode.add(sectionNode1);
	    				taskNode.add(sectionNode2);
	    				((Map) value).put(section1,sectionNode1);
	    				((Map) value).put(section2,sectionNode2);
	    				taskFolderNode.add(taskNode);
	    			}
	    		}
	    		
	    		final Map sub = (Map) value;
	    	
	    		PlcFolderTreeNode sectionNode = (PlcFolderTreeNode) sub.get(prg.getSection());
	    		
	    		// A section not seen yet for this task gets a folder on first use, added under the
	    		// task's folder even for a program later skipped as a duplicate.
	    		if (sectionNode==null) {
	    			sectionNode = new PlcFolderTreeNode(prg.getSection());
					sub.put(prg.getSection(),sectionNode);
					((PlcFolderTreeNode) folders.get(task)).add(sectionNode);
	    		}
	    		
	    		Object plcProgramTreeNode;
	    		
	    		if (addedPrograms.get(prg.getName()) == null)
	    		{
		    		if (prg.isSFC())
					{
						SFCProgramParser parser = new SFCProgramParser(prg,plcCtnr);
						plcProgramTreeNode = new SFCProgramTreeNode(prg,parser.getChartProgram());
						((SFCProgramTreeNode)plcProgramTreeNode).addActions(parser.getActionsNode());
						((SFCProgramTreeNode)plcProgramTreeNode).addTransitions(parser.getTransitionNode());
					}			    		
	    			else
	    			{
	    				plcProgramTreeNode = new PlcProgramTreeNode(prg);
	    			}
	    			
	    			sectionNode.add((MutableTreeNode) plcProgramTreeNode);
	    			
	    			addedPrograms.put(prg.getName(),prg);
	    		}
			}
		}
	}
}
