package com.zentevo.services.plc.plcprograms.utils;

/**
 * The ids of the application signature a PLC gives with its data dictionary (cid, mid, lid, did,
 * omc); the application id mid and the variables id did tell whether they changed.
 */
public class Signature
{
	private final String passwd;
	private int cid, mid, lid, did, omc;

	public Signature(String passwd)
	{
		this.passwd = passwd;
	}

	public void setCid(int cid) { this.cid = cid; }
	public void setLid(int lid) { this.lid = lid; }
	public void setOmc(int omc) { this.omc = omc; }

	/**
	 * Keeps mid; true when it differs from the one kept before.
	 */
	public boolean compareMid(int mid)
	{
		boolean changed = mid != this.mid;
		this.mid = mid;
		return changed;
	}

	public boolean compareDid(int did)
	{
		boolean changed = did != this.did;
		this.did = did;
		return changed;
	}

	/**
	 * The ids as a signature shows them: mid and did in hexadecimal, "4A2F/77C1".
	 */
	public String getSignature()
	{
		return String.format("%X/%X", mid, did);
	}
}
