package com.zentevo.services.plc.plcprograms;

/**
 * A task (MAST, FAST...) or a folder of tasks ("Task", "Events"); ordered and equal by id.
 */
public class PlcTask implements Comparable
{
	private final String id;
	private final String name;

	public PlcTask(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public String getId() { return id; }
	public String getName() { return name; }

	public int compareTo(Object o)
	{
		return id.compareTo(((PlcTask) o).id);
	}

	public boolean equals(Object o)
	{
		return o instanceof PlcTask && compareTo(o) == 0;
	}

	public int hashCode()
	{
		return id.hashCode();
	}

	public String toString()
	{
		return name;
	}
}
