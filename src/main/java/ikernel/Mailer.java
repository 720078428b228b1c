package ikernel;

import java.util.List;

import org.apache.commons.mail.SimpleEmail;

/**
 * Envia o aviso de uma falha aos enderecos de um grupo de e-mail, pelo servidor SMTP das opcoes
 * host, port e from de [emailsSettings].
 */
public class Mailer {

	private static final String[] NAMES = {"system", "equipment", "mode", "severity", "description", "cause", "decision"};

	private Configuration configuration;

	public Mailer(Configuration conf) {
		configuration = conf;
	}

	// datas: os sete valores de DBProxy.ReadDataforEmail, na ordem de NAMES
	public void SendNotificationToGroup(String group, List<String> datas) {
		for (EmailGroup eg : configuration.ListofEmailsGroups) {
			if (eg.getGroupName().equals(group)) {
				StringBuffer msg = new StringBuffer("");
				for (int k = 0; k < NAMES.length; k++) {
					msg.append(NAMES[k] + ": " + datas.get(k) + "\r\n");
				}
				try {
					SimpleEmail email = new SimpleEmail();
					email.setHostName(getSetting("host"));
					email.setSmtpPort(Integer.parseInt(getSetting("port")));
					email.setFrom(getSetting("from"));
					email.setSubject(datas.get(4));
					email.setMsg(msg.toString());
					for (StringVar sv : eg.getListofEmailsAndUsers()) {
						email.addTo(sv.getValue());
					}
					email.send();
				} catch (Exception e) {
					Logger.Log(e.toString());
				}
				return;
			}
		}
		Logger.Log("E-mail group " + group + " not found");
	}

	private String getSetting(String name) {
		for (StringVar sv : configuration.ListofEmailSettings) {
			if (sv.getId().equals(name)) return sv.getValue();
		}
		return "";
	}
}
