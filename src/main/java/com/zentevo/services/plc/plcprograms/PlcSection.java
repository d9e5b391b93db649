package com.zentevo.services.plc.plcprograms;

/**
 * The kind of section of a program within its task: "section", "SR" (subroutine), or, in the
 * "Events" task, "Timer" and "Evt" (I/O event); ordered and equal by task id, then name.
 */
public class PlcSection implements Comparable
{
	public static final String EVENTS = "Events";
	private final String name;
	private final String taskId;

	public PlcSection(String name, String taskId)
	{
		this.name = name;
		this.taskId = taskId;
	}

	public String getName() { return name; }
	public String getTaskId() { return taskId; }

	public boolean isEvent()
	{
		return EVENTS.equals(taskId);
	}

	public int compareTo(Object o)
	{
		PlcSection s = (PlcSection) o;
		int cmp = taskId.compareTo(s.taskId);
		return cmp != 0 ? cmp : name.compareTo(s.name);
	}

	public boolean equals(Object o)
	{
		return o instanceof PlcSection && compareTo(o) == 0;
	}

	public int hashCode()
	{
		return name.hashCode();
	}

	public String toString()
	{
		return name;
	}
}
