/*
 * Holds one database server's settings (name, JDBC driver class name, connection URL, user,
 * password and tags) plus the Connection and Statement that DBProxy's constructor opens and stores
 * on it.
 */
package ikernel;

import java.sql.Connection;
import java.sql.Statement;

public class DBServer 
{
	public String name = "";
	public String DriveAddress = "";
	public String ComAddress = "";
	public String user = "";
	public String passwd = "";
	public String tags = "";
	public Connection con = null;
	public Statement st = null;
	
	public DBServer ()
	{
		
	}
	
	public DBServer (String nname, String nDriveAddress, String nComAddress, String nuser, String npasswd, String ntags)
	{
		this.name = nname;
		this.DriveAddress = nDriveAddress;
		this.ComAddress = nComAddress;
		this.user = nuser;
		this.passwd = npasswd;
		this.tags = ntags;
	}
}
