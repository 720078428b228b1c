/*
 * Holds the settings of one OPC server, the OPC group names that its tags use, and the proxy
 * currently connected to it.
 */
package ikernel;

import java.util.ArrayList;
import java.util.List;

public class OPCServer {
	public String name;
	public String user;
	public String password;
	public String host;
	public String domain;
	public String progid;
	public String tags;
	public String status = "";
	public List<String> ListofGroupNames = new ArrayList<String>();
	// Proxy que abriu a conexao com este servidor, null quando nao ha conexao
	public OPCProxy proxy = null;

	public OPCServer(String nname, String nuser, String npassword, String nhost, String ndomain, String nprogid, String ntags) {
		name = nname;
		user = nuser;
		password = npassword;
		host = nhost;
		domain = ndomain;
		progid = nprogid;
		tags = ntags;
	}

	/**
	 * Disconnects through the proxy that connected this server, if there is one, then clears it so
	 * that ReadTags and WriteTags skip this server from then on.
	 */
	public void close() {
		if (proxy != null) proxy.disconnect(this);
		proxy = null;
	}
}
