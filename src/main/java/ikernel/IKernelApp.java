package ikernel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;

import jess.JessException;

/**
 * IKernel Control
 */

public class IKernelApp {

	private AlarmTimer alarmTimer;
	public IKernelTimer iKernelTimer;

	private Logger logger;
	
	public  Configuration Conf;
	
	public  DBProxy db;
	public  OPCProxy opcp;
	public  JessProxy jp;
	public  FuzzyJessProxy fjp;
	
	private NeuralProxy np;
	private Mailer mailer;

	private Collection<Tag> topc;
	
	// Debugar o software sem acessar as variaveis do banco de dados
	// Esses dados serao passados por software de simulacao
	boolean debugmode = false;	

	//**Constructor**
	public IKernelApp() {

	    Conf = new Configuration();

	    // When rule loading throws, the error is logged, jp or fjp stay null and the timer is not started.
	    try {
			jp = new JessProxy(Conf);
			fjp = new FuzzyJessProxy(Conf);
		} catch (JessException e) {
			Logger.Log(e.toString());			
		}
	    
	    // Inicia todos os servidores de DB
	    db = Conf.StartDB();
	    opcp = Conf.StartOPC();
		try {
			System.out.println("\nThe SIMPO Server is Loading ...");		
			// Waits Configuration.loadingtimer ms before srvopcok is read, giving the OPC
			// connections time to come up.
			Thread.sleep(Configuration.loadingtimer);	
		} catch (Exception e) {			
			e.printStackTrace();
		}	
		
		
		
		if (Conf.srvopcok) {
		System.out.println(" \nThe SIMPO Server Version " + Conf.version + " is Running ...");
		} else {
		System.out.println(" \nERROR: The SIMPO Server Version " + Conf.version + " can't connect to the OPC Server ");
		System.out.println(" Verificar Se: ");
		System.out.println(" - O cabo de Ethernet esta conetado.");
		System.out.println(" - O Servidor SIMPO e o servidor OPC estao na mesma rede e tem o mesmo usuario e senha.");
		System.out.println(" - A Configuracao do DCOM foi feita.");
		}
		np = new NeuralProxy();	
		mailer = new Mailer(Conf);
	    alarmTimer = new AlarmTimer();
	    // Created last because the timer fires its first tick at once with this instance, so every
	    // other field must already be set.
	    if (jp != null && fjp != null) iKernelTimer = new IKernelTimer(this);
  	}
    
    	
	public Configuration ReadConfig() {		
		Configuration c = new Configuration();
		
		return c;
	}

	/**
	 * Returns Conf.ListofTags itself; the time is written into the configured tags, not into
	 * copies.
	 */
	private Collection<Tag> getSimulatedData(){
		// relTime=agora-tempo;
	    long reltime = System.currentTimeMillis() - Conf.atraso;
	    // Usa os tags definidos na configuracao
	    Collection<Tag> alltags = Conf.ListofTags ; 	  	
	    // Setar o icurrtime em todos os tags
	    for(Tag t : alltags) { t.setTime(reltime);}
 	
	    return alltags ;
	}
	
	/**
	 * Order: ping OPC servers and DFIs, read DB tags at now minus Conf.atraso, then read OPC tags.
	 */
	private Collection<Tag> getData(){
		// relTime=agora-tempo;
	    long reltime = System.currentTimeMillis() - Conf.atraso;
	    
	    Collection<Tag> alltags = new ArrayList<Tag>() ;
	    SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");	
	    
	    Logger.Log("Verifying OPC Connection: " + sdf.format(new Date()));
	    checkopcservers();
	    
	    Logger.Log("Verifying DFIs Connection: " + sdf.format(new Date()));
	    checkdfis();
		
	    Logger.Log("Starting the inference cycle: " + sdf.format(new Date()));
	    
	    // Ler Tags do Banco de Dados
	    Collection<Tag> tdb = db.ReadTimedTags(reltime);
	    alltags.addAll(tdb);
	    
	    Logger.Log("DBTags read: " + sdf.format(new Date()));
	    
	    // Ler Tags da rede OPC
	    topc = opcp.ReadTags(); 
	    // topc is kept in a field because processData writes these same tags back to the OPC
	    // servers.
	    alltags.addAll(topc);     
	    
	    Logger.Log("OPC Variables read: " + sdf.format(new Date()));
	    
	    return alltags ;
	}	
	
	/**
	 * Only jp's outputs are compared with pro; fjp's pr is not checked here.
	 */
	private void processData(){
		// Verificar se houve variacao na saida do jess --> de outputs previas
		for (String s : Conf.PR) {	
			if(jp.pr.get(s)!=null) {
				// An output counts as new only when it differs ignoring case, and pro is updated
				// right after, so each value is reported once.
				if(!(jp.pr.get(s).equalsIgnoreCase(jp.pro.get(s)))) { 
					// se o output eh novo, chamar o metodo que ira processar isso								
					// The groups of the codes of output getNN are in output grpNN
					ReportFailure(jp.pr.get(s.replace("get","grp")),jp.pr.get(s),jp.pro.get(s));
					// Atualizar a caixa com o novo feedback
					jp.pro.remove(s);
					jp.pro.put(s,jp.pr.get(s));
				}
			}
		}
			
		// Escrever os tags nos OPC Servers
		opcp.WriteTags(topc);
		
		Collection<Tag> rt = new ArrayList<Tag>();
		rt.addAll(jp.GetSpecialTags());
		rt.addAll(fjp.GetSpecialTags());
		
		// Processar Tags Especials
		ProcessSpecialTags(rt);	
	}
	
	private void processStandardRules(Collection<Tag> alltags){		
	    // Reset Jess engine
		SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");	
	    jp.Reset();
	    
	    Logger.Log("JESS Engine reset: " + sdf.format(new Date()));	
	    
	    // List of OPCServers in jess reset
	    jp.RefreshOPCServers(Conf.ListofOPCServers);
	    
	    Logger.Log("List of OPCServers in Jess reset " + sdf.format(new Date()));

	    // List of DFIDevices in jess reset
	    jp.RefreshDFIDevices(Conf.ListofDFIDevices);
	    
	    Logger.Log("List of DFIDevices in Jess reset " + sdf.format(new Date()));
	    
	    // Maquinas agrupadas em niveis
	    for(int i = 0 ; i < Conf.nlevel; i++){  	
	      jp.ExecuteCycle(i,alltags);
	    }			    

	    Logger.Log("Inference finished " + sdf.format(new Date()));	
	}
	
	
	private void processFuzzyRules(Collection<Tag> alltags){				
		// Reset Jess engine
		SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");	
		fjp.Reset();
		    
		Logger.Log("FuzzyJESS Engine reset: " + sdf.format(new Date()));	
		    
		// List of OPCServers in jess reset
		fjp.RefreshOPCServers(Conf.ListofOPCServers);
		    
		Logger.Log("List of OPCServers in FuzzyJess reset " + sdf.format(new Date()));
			
		// List of DFIDevices in jess reset
		fjp.RefreshDFIDevices(Conf.ListofDFIDevices);
			    
		Logger.Log("List of DFIDevices in FuzzyJess reset " + sdf.format(new Date()));
				    
		// Maquinas agrupadas em niveis
		for(int i = 0 ; i < Conf.nlevel; i++){
			fjp.ExecuteCycle(i,alltags);
		}			    
				    
		Logger.Log("Fuzzy Inference finished " + sdf.format(new Date()));	
	}
		
	// Ciclo principal da IKernel
	public void tick(){
		// Order per cycle: read, standard rules, fuzzy rules, DB write, fuzzy rules again, then
		// outputs and OPC writes.
		SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
		
		Collection<Tag> alltags;
		
		if(!debugmode)
			alltags = getData();
		else
			alltags = getSimulatedData();

		processStandardRules(alltags);
		processFuzzyRules(alltags);	 
		
		// Write tags to database
		db.WriteTags();
		
		Logger.Log("Write tag in Database " + sdf.format(new Date()));	
		
		processFuzzyRules(alltags);
		
		processData();
				
		Logger.Log("Cycle finished " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
	}

	public void atick(){
	}

	/**
	 * group and newcode are '#'-terminated lists read in step; newcode must hold at least as many
	 * tokens as group, or nextToken throws.
	 */
	private void ReportFailure( String group, String newcode, String oldcode) {
		
		// Remover os codigos ja reportados
		if(!(oldcode.equals(""))) {
			StringTokenizer st2 = new StringTokenizer(oldcode,"#");
			while(st2.hasMoreTokens()){
				String testToken = st2.nextToken();
				// Codes already in oldcode are cut out of newcode. With newcode "A#B#" and oldcode
				// "A#", j is 0, end is 1, and newcode becomes "#B#", which tokenizes to just "B".
				int j = newcode.indexOf(testToken);
				if ( j != -1) {
					int end = newcode.indexOf("#",j);
					newcode = newcode.substring(0,j) + newcode.substring(end);
					// The group at the same position in its list starts after as many '#' as precede j.
					int k = 0;
					for (int n = newcode.substring(0,j).replaceAll("[^#]","").length(); n > 0; n--) k = group.indexOf("#",k) + 1;
					end = group.indexOf("#",k);
					group = group.substring(0,k) + group.substring(end);
				}
			} 
		} 
		StringTokenizer g = new StringTokenizer(group,"#");
		StringTokenizer c = new StringTokenizer(newcode,"#");
		while(g.hasMoreTokens()){
			String code = c.nextToken();
			String grp = g.nextToken();
			if (db.readFailureRecords(code).equals("")) continue;
			// Mail goes out only when sendmail is 1; the failure is written to the database either
			// way.
			if (Configuration.sendmail == 1) {
				List<String> ListofDatas = db.ReadDataforEmail(code);
				mailer.SendNotificationToGroup(grp,ListofDatas);
			}
			db.WriteFailureToDB();
		}
	}
	
	
	public void VerifyTag(int itag){
	}

	public int CheckLimits(Tag tag){
		int value=0;
		return value;
	}

	
	public void ProcessFailingTag(){  
	}
	
	public void SendEmailMessage() {  
	}
	
	public void ProcessSpecialTags(Collection<Tag> c) { 
	}
	
	/**
	 * Returns the status of the last server checked, or "" when the list is empty.
	 */
	public String checkopcservers() {
		String estado = "";	
		for ( OPCServer opcs : Conf.ListofOPCServers) {
			opcs.status = pingar(opcs.host);
			estado = opcs.status;
			if (estado.equalsIgnoreCase("disconnected"))
				Logger.Log(opcs.name + " is " + estado);
		}
		return estado;
	}
	
	public String checkdfis() {
		String estado = "";
		for ( DFIDevice dfi : Conf.ListofDFIDevices) {
			estado = pingar(dfi.ip);
			dfi.status = estado;
			if (estado.equalsIgnoreCase("disconnected"))
				Logger.Log(dfi.name + " is " + estado);			
		}
		return estado;
	}

	// Usa o ping do Windows e procura "Resposta" na saida
	public String pingar(String ip) {
		// -n 1 sends one echo request and -w 600 waits at most 600 ms for the reply.
		String resposta = "";
		int fim = 0;
	    boolean respondeu = false;
		String comando = "C:\\WINDOWS\\system32\\ping -n 1 -w 600 " + ip;		
		
		try {
			Process p = Runtime.getRuntime().exec("cmd /c " + comando);
			Scanner s = new Scanner(p.getInputStream());
			while (s.hasNextLine()) {
				resposta = s.nextLine() + "\n";
				// fim keeps substring(j, j+8) inside the line; lines shorter than 8 characters
				// skip the scan.
				fim = resposta.length() - 8;
				for (int j = 0; j <= fim; j++) {
					if ( resposta.substring(j, 8 + j).equals("Resposta")) {
						respondeu = true;
						break;	
					}
				}
				if (respondeu) break;
				// Any line without the marker sets "disconnected"; a later line with the marker
				// ends the loop with that line kept, which becomes "connected" below.
				resposta = "disconnected";
			}
			s.close();
			p.destroy();
		} catch (Exception e) {  
			resposta = "disconnected";
		}
		// Anything other than "disconnected", including empty output, ends up as "connected"; an
		// exec that threw gives "disconnected".
		if (!(resposta.equalsIgnoreCase("disconnected"))) resposta = "connected"; 
		return resposta;
	}	

	public void Shutdown(){
		// The timer is cancelled first so no tick starts while connections are being closed.
		if (iKernelTimer != null) iKernelTimer.t.cancel();
		
		for ( DBServer db : Conf.ListofDBServers) {
			// The statement is closed before its connection; errors closing the statement are
			// ignored.
			if ( db.st != null ) try { db.st.close(); } catch (Exception e) { }
			if ( db.con != null ) try { db.con.close(); } catch (Exception e) { Logger.Log(e.toString()); }
		}
		
		for ( OPCServer opc : Conf.ListofOPCServers) {
			opc.close();
		}
	}
}
