/*
 * Plain data for one network: weight drives the random pick and priority drives rollover.
 */
package com.alvelin.obj;

/**
 * One ad network of the configuration. Rations sort by priority, the rollover order.
 */
public class Ration implements Comparable<Ration> {
	public String nid = "";
	public int type = 0;
	public String name = "";
	public String key = "";
	public String key2 = "";
	public double weight = 0;
	public int priority = 0;
	public boolean testmodel = false;

	public int compareTo(Ration another) {
		// Ascending, so a lower priority number comes first; Integer.compare avoids overflow from
		// subtraction.
		return Integer.compare(this.priority, another.priority);
	}
}
