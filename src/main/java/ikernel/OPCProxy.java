package ikernel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Parte comum das bibliotecas OPC: percorre Configuration.ListofOPCServers e os tags OPC de cada
 * servidor, um grupo OPC por Tag.getGroup(). O item de um tag e a parte do seu id depois de '*'.
 */
public abstract class OPCProxy {

	public static final String GOOD = "192";
	public static final String BAD = "0";

	protected Configuration configuration;

	public OPCProxy(Configuration conf) {
		configuration = conf;
	}

	// Conecta cada servidor com os seus grupos; um servidor que nao conecta torna srvopcok false
	protected void start() {
		for (OPCServer s : configuration.ListofOPCServers) {
			for (Tag t : tagsOf(s)) {
				if (!s.ListofGroupNames.contains(t.getGroup())) s.ListofGroupNames.add(t.getGroup());
			}
			try {
				connect(s);
				s.proxy = this;
			} catch (Exception e) {
				configuration.srvopcok = false;
				Logger.Log("OPC Server " + s.name + " : " + e.toString());
			}
		}
	}

	protected List<Tag> tagsOf(OPCServer s) {
		List<Tag> l = new ArrayList<Tag>();
		for (Tag t : configuration.ListofTags) {
			if (configuration.isOPC(t) && s.name.equals(t.getServer())) l.add(t);
		}
		return l;
	}

	protected static String item(Tag t) {
		return t.getId().substring(t.getId().indexOf('*') + 1);
	}

	// Os proprios tags OPC de Configuration.ListofTags; sem servidor ou sem item, qualidade ruim
	public Collection<Tag> ReadTags() {
		Collection<Tag> l = new ArrayList<Tag>();
		for (OPCServer s : configuration.ListofOPCServers) {
			for (Tag t : tagsOf(s)) {
				t.setQuality(BAD);
				try {
					if (s.proxy != null) read(s, t);
				} catch (Exception e) {
					Logger.Log(t.getId() + " : " + e.toString());
				}
				l.add(t);
			}
		}
		return l;
	}

	public void WriteTags(Collection<Tag> tags) {
		for (Tag t : tags) {
			for (OPCServer s : configuration.ListofOPCServers) {
				if (s.proxy == null || !s.name.equals(t.getServer())) continue;
				try {
					write(s, t);
				} catch (Exception e) {
					Logger.Log(t.getId() + " : " + e.toString());
				}
			}
		}
	}

	protected abstract void connect(OPCServer s) throws Exception;

	// Preenche valor, qualidade e tempo do tag com a leitura do servidor
	protected abstract void read(OPCServer s, Tag t) throws Exception;

	protected abstract void write(OPCServer s, Tag t) throws Exception;

	protected abstract void disconnect(OPCServer s);
}
