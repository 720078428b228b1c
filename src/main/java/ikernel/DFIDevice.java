/*
 * Plain holder for a device's name, IP address and status string; the no-argument constructor sets
 * status to "" and leaves name and ip null.
 */
package ikernel;

public class DFIDevice 
{
	public String name;
	public String ip;	
	public String status;
	
	public DFIDevice()
	{
		this.status = "";
	}
	
	public DFIDevice(String nname, String nip, String nstatus)
	{
		this.name = nname;
		this.ip = nip;	
		this.status = nstatus;
	}
	
	public void setStatus(String st)
	{
		this.status = st;
	}
	
	public String getStatus()
	{
		return status;
	}
	public void setIp(String nip)
	{
		this.ip = nip;
	}
	
	public String getIp()
	{
		return ip;
	}
	
	public void setName(String nm)
	{
		this.name = nm;
	}
	
	public String getName()
	{
		return name;
	}
}
