package ikernel;

/**
 * Um tag da planta: sua leitura (valor, qualidade, tempo) e de onde ela vem. Tipos: 1 simulado,
 * 2 banco de dados, 3 OPC, 4 interno. O id de um tag OPC e "GRUPO*ITEM".
 * toString() escreve os campos separados por ';' na ordem
 * label;value;quality;time;type;id;server;status;dfi, que Tag(String) le de volta (settag).
 */
public class Tag {
	private String label = "";
	private String value = "";
	private String quality = "";
	private long time = 0;
	private int type = 0;
	private String id = "";
	private String server = "";
	private String status = "";
	private String dfi = "";
	private double oldValue = 0;
	private boolean monitored = false;

	public Tag(String nlabel, String nvalue) {
		label = nlabel;
		value = nvalue;
	}

	public Tag(String nlabel, String nvalue, long ntime) {
		this(nlabel, nvalue);
		time = ntime;
	}

	// Texto mais curto, como "label;value", preenche so esses campos; sem qualidade, ela fica null
	public Tag(String allfields) {
		String[] f = allfields.split(";");
		label = f[0];
		if (f.length > 1) value = f[1];
		quality = (f.length > 2) ? f[2] : null;
		if (f.length > 3) time = Long.parseLong(f[3]);
		if (f.length > 4) type = Integer.parseInt(f[4]);
		if (f.length > 5) id = f[5];
		if (f.length > 6) server = f[6];
		if (f.length > 7) status = f[7];
		if (f.length > 8) dfi = f[8];
	}

	// Copia a leitura (valor e, quando informada, a qualidade)
	public void set(Tag t) {
		value = t.value;
		if (t.quality != null) quality = t.quality;
	}

	public String getLabel() { return label; }
	public void setLabel(String nlabel) { label = nlabel; }
	public String getValue() { return value; }
	public void setValue(String nvalue) { value = nvalue; }
	public String getQuality() { return quality; }
	public void setQuality(String nquality) { quality = nquality; }
	public long getTime() { return time; }
	public void setTime(long ntime) { time = ntime; }
	public int getType() { return type; }
	public void setType(int ntype) { type = ntype; }
	public String getId() { return id; }
	public void setId(String nid) { id = nid; }
	public String getServer() { return server; }
	public void setServer(String nserver) { server = nserver; }
	public void setStatus(String nstatus) { status = nstatus; }
	public void setDfi(String ndfi) { dfi = ndfi; }
	public double getOldValue() { return oldValue; }
	public void setOldValue(double v) { oldValue = v; }
	public boolean getMonitored() { return monitored; }

	// Grupo OPC: a parte do id antes de '*'
	public String getGroup() {
		int k = id.indexOf('*');
		return (k < 0) ? "" : id.substring(0, k);
	}

	// Data e hora do tag no formato do banco de dados
	public String getDate() {
		return TimeStamp.getStringTimeStamp(time, "yyyy-MM-dd HH:mm:ss");
	}

	public String toString() {
		return label + ";" + value + ";" + quality + ";" + time + ";" + type + ";" + id + ";" + server + ";" + status + ";" + dfi;
	}
}
