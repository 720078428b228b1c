/*
 * Loads config.ini and values.ini into INI editors at construction and turns their sections into
 * lists of servers, tags, e-mail groups, SQL templates, timed events and rule bases, with general
 * settings in static fields. The config.ini editor and the path fields set by clean are static, so
 * every instance and the static hasTag share them. addTag, editItem and deleteItem first call
 * clean to split a dotted path and pick an OPC tag section, then change that section and save
 * config.ini. Other methods map a tag to a history table name for DBProxy, and find, copy or
 * delete INI files whose names contain "config".
 */
package ikernel;

import com.nikhaldimann.inieditor.IniEditor;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class Configuration {

  private OPCProxy opcProxy;
  private DBProxy dBProxy;
  public List<Tag> ListofTags;
  public Collection<Tag> ListofEvents;
  public IniEditor values;
  /**
   * Replaced by each new Configuration; every editing method and the static hasTag work on this
   * one shared editor.
   */
  public static IniEditor config;
  public int port;
  public int nlevel;
  public String version;
  public static int LogLevel;
  public static int OPCLibrary;
  public static int ikerneltimer;
  public static double percentdeadband;
  public static int loadingtimer;
  public static int sendmail;
  public boolean srvopcok = true;
  public List<OPCServer> ListofOPCServers;
  public List<DBServer> ListofDBServers;
  public List<DFIDevice> ListofDFIDevices;
  public List<StringVar> ListofSELECT;
  public List<StringVar> ListofINSERT;
  public List<StringVar> ListofUPDATE;
  public List<StringVar> ListofEmailSettings;
  public List<StringVar> ListofCommandsSql;
  public List<String> ListofGroupsofEmails;
  public List<EmailGroup> ListofEmailsGroups;
  /**
   * Holds the reason hasTag refused an addition; addTag, editItem and deleteItem reset it first.
   */
  static String stringError = "";
    
  /**
   * Written only by clean: ssServer is the first dotted segment of the last path given, ssPath the
   * rest, ssSection the tag section of the OPC server named ssServer. Being static, they must be
   * set by clean before any method reads them.
   */
  static String ssServer = "";
  static String ssPath = "";
  static String ssSection = "";
  public List<String> Rules;
  public List<RuleBase> kb;
  public List<RuleBase> fkb;
  public List<String> sr;
  public List<String> PR;
  public List<String> fr;
  long atraso = 0L;
    
    

  /**
   * Wraps one INI file loaded by name; a load failure is only printed.
   */
  public class configFile {
    public IniEditor config;
    public boolean that = false;

    public configFile(String nm) {
      try {
        config = new IniEditor();
        config.load(nm);
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }

    public void setChoice(boolean b) {
      that=b;
    }
  }

  public Configuration() {
    nlevel = 1;
    values = new IniEditor();
    config = new IniEditor();

    /* filling the configuration file*/
    try {
      // Load failures are only printed, so the General values below must exist and be numeric or
      // the parse calls throw.
      values.load("values.ini");
      config.load("config.ini");
    }
    catch(IOException e) {
      e.printStackTrace();
    }
    version = config.get("General", "version");
    port = Integer.parseInt(config.get("General", "port"));
    OPCLibrary = Integer.parseInt(config.get("General", "opclibrary"));
    LogLevel = Integer.parseInt(config.get("General", "loglevel"));
    ikerneltimer = Integer.parseInt(config.get("General", "ikerneltimer"));
    percentdeadband = Double.parseDouble(config.get("General", "percentdeadband"));
    sendmail = Integer.parseInt(config.get("General", "sendmail"));
    loadingtimer = Integer.parseInt(config.get("General", "loadingtimer"));

    // OPC Servers
    List<String> l = config.optionNames("OPCServers");
    // Each option name under OPCServers names its own section giving host, domain, credentials,
    // progid and the name of its tag section.
    ListofOPCServers = new ArrayList();
    for(String name: l) {
      String h = config.get(name, "host");
      String d = config.get(name, "domain");
      String u = config.get(name, "user");
      String pa = config.get(name, "password");
      String pr = config.get(name, "progid");
      String t = config.get(name, "tags");
      OPCServer opcs = new OPCServer(name, u, pa, h, d, pr, t);
      ListofOPCServers.add(opcs);
    }

    // DBServers
    l = config.optionNames("DBServers");

    // Each option name under DBServers is likewise a section with credentials, two addresses and a
    // tag section name.
    ListofDBServers = new ArrayList();
    for(String name: l) {
      String u = config.get(name, "user");
      String p = config.get(name, "password");
      String da = config.get(name, "DriveAddress");
      String ca = config.get(name, "ComAddress");
      String t = config.get(name, "tags");
      DBServer dbs = new DBServer(name, da, ca, u, p, t);
      ListofDBServers.add(dbs);
    }

    // EmailsGroups
    l = config.optionNames("emailsGroups");
    // Each group name names a section whose options become key and value pairs in that group's
    // list.
    ListofGroupsofEmails  = new ArrayList<String>();
    for (String s: l) {
    	ListofGroupsofEmails .add(s);
    }
    ListofEmailsGroups = new ArrayList();
    for (String lgle: ListofGroupsofEmails) {
    	l = config.optionNames(lgle);
    	EmailGroup eg = new EmailGroup();
    	eg.setGroupName(lgle);
    	List<StringVar> leu = new ArrayList<StringVar>();
    	for (String k: l) {
    	    String k2 = config.get(lgle, k);
    	    StringVar k3 = new StringVar(k, k2);
    	    leu.add(k3);
    	}
    	eg.setListofEmailsAndUsers(leu);
    	ListofEmailsGroups.add(eg);
    	
    }
    
    //Simuladas
    ListofTags = new ArrayList();
    l=config.optionNames("Simuladas");
    for (String ttag: l) {
      String t2 = config.get("Simuladas",ttag);
      Tag t = new Tag(ttag,"");
      // isSimul, isDB, isOPC and isInternal test these codes: 1 simulated, 2 database, 3 OPC, 4
      // internal.
      t.setType(1);
      t.setQuality("3");
      t.setStatus("2");
      // The value splits on '*': 'DFI1*10' gives dfi 'dfi1' and value '10'; a value without '*'
      // makes nextToken throw.
      StringTokenizer stkn = new StringTokenizer(t2,"*");
      String dfi = stkn.nextToken();
      String value = stkn.nextToken();

      t.setDfi(dfi.toLowerCase());
      t.setValue(value);
      ListofTags.add(t);
    }

    // Tags and Groups
    for(DBServer s : ListofDBServers) {
      l = config.optionNames(s.tags);
      for(String ttag: l) {
        String t2 = config.get(s.tags,ttag);
        Tag t = new Tag(ttag,"");
        t.setServer("DataBase");
        t.setId( t2 );
        t.setType( 2 );
        // Replaces the 'DataBase' server set above, so database tags carry their tag section name
        // as server.
        t.setServer(s.tags);
        ListofTags.add(t);
      }
    }

    // OPC tags use the option name as name and label, the raw option value as id and the server
    // name as server; later lookups split that id on '*' and '.'.
    for(OPCServer s : ListofOPCServers) {
      l = config.optionNames(s.tags);
      for(String ttag: l) {
        String t2 = config.get(s.tags,ttag);
        Tag t = new Tag(ttag,"");
        t.setLabel(ttag);
        t.setId(t2);
        t.setType( 3 );
        t.setServer(s.name);
        ListofTags.add(t);
      }
    }


    Tag clk = new Tag("clock", "-", System.currentTimeMillis());
    clk.setQuality("3");
    clk.setId("clock");
    clk.setType( 1 );
    ListofTags.add(clk);

    l = config.optionNames("emailsSettings");
    ListofEmailSettings = new ArrayList();
    for (String k: l) {
      String k2 = config.get("emailsSettings",k);
      StringVar k3 = new StringVar(k,k2);
      ListofEmailSettings.add(k3);
    }
    
    l = config.optionNames("DFIDevices");
    ListofDFIDevices = new ArrayList();
    for (String k: l) {
      // Only the part of each value before the first '&' reaches DFIDevice.
      StringTokenizer k2 = new StringTokenizer(config.get("DFIDevices",k),"&");
      DFIDevice dfis = new DFIDevice(k,k2.nextToken(),"");
      ListofDFIDevices.add(dfis);
    }
    
    l = config.optionNames("SELECT");
    ListofSELECT = new ArrayList();
    for (String k: l) {
      String k2 = config.get("SELECT",k);
      StringVar k3 = new StringVar(k,k2);
      ListofSELECT.add(k3);
    }

    l = config.optionNames("INSERT");
    ListofINSERT = new ArrayList();
    for (String y: l) {
      String y2 = config.get("INSERT",y);
      StringVar y3 = new StringVar(y,y2);
      ListofINSERT.add(y3);
    }

    l = config.optionNames("UPDATE");
    ListofUPDATE = new ArrayList();
    for (String z: l) {
      String z2 = config.get("UPDATE",z);
      StringVar z3 = new StringVar(z,z2);
      ListofUPDATE.add(z3);
    }

    l = values.optionNames("events");
    ListofEvents = new ArrayList();
    for (String s: l) {
      String s2 = values.get("events",s);
      // Each event is a whitespace-separated label, value and clock time; fewer than three parts
      // throw outside the try below.
      StringTokenizer st = new StringTokenizer(s2);
      String label = st.nextToken();
      String value = st.nextToken();
      String time = st.nextToken();
      long timeofevent=0;

      try {

          // Time.valueOf gives the local clock time on the epoch's first day, so subtracting
          // midnight leaves the offset into the day and the event lands that far after now:
          // '01:30:00' gives now plus 5,400,000 ms. A bad time is only logged and leaves 0.
          timeofevent = Time.valueOf(time).getTime();

          timeofevent += (System.currentTimeMillis() - Time.valueOf("00:00:00").getTime());//a hora correta do evento

      } catch(Exception e){
          Logger.Log(e.toString());
      }
      Tag t = new Tag(label,value,timeofevent);
      ListofEvents.add(t);
    }

    // Regras
    l = config.optionNames("Regras");
    // Each option under Regras names a section giving file, message, starters and router queue;
    // the option names of the routerqueue section become rq, and tagselector must be an integer.
    kb = new ArrayList();
    for (String s: l) {
      RuleBase rb = new RuleBase();
      rb.name=s;
      rb.fileName = config.get(s,"filename");
      rb.message = config.get(s,"message");
      rb.starter = config.get(s,"starter");
      rb.startersw = config.get(s,"startersw");
      rb.RouterQueue = config.get(s,"routerqueue");
      rb.rq = config.optionNames(rb.RouterQueue);
      rb.sws= new StringWriter();
      rb.tagSelector= Integer.parseInt(config.get(s,"tagselector"));
      kb.add(rb);
    }

    // Regras Fuzzy
    l = config.optionNames("RegrasFuzzy");
    // Fuzzy rule bases are read exactly as the plain ones above.
    fkb = new ArrayList();
    for (String s: l) {
      RuleBase rb = new RuleBase();
      rb.name=s;
      rb.fileName = config.get(s,"filename");
      rb.message = config.get(s,"message");
      rb.starter = config.get(s,"starter");
      rb.startersw = config.get(s,"startersw");
      rb.RouterQueue = config.get(s,"routerqueue");
      rb.rq = config.optionNames(rb.RouterQueue);
      rb.sws = new StringWriter();
      rb.tagSelector = Integer.parseInt(config.get(s,"tagselector"));
      fkb.add(rb);

    }

    PR = config.optionNames("PrintRouters");
    sr = config.optionNames("StringWriters");
    fr = config.optionNames("FailureReports");

  }

  public DBProxy StartDB() {
    dBProxy = new DBProxy(this);
    return dBProxy;
  }

  /**
   * Removes a tag or a group from the OPC tag section chosen by clean(where); where is a server
   * name followed by dotted segments, and in must parse as an integer. Returns the result of the
   * last attempted save, or false if none ran.
   */
  public boolean deleteItem(String what, String where, String in) {
    stringError = "";
    boolean toReturn = false;
    boolean checkDelete = false;
    int nivel = Integer.parseInt(in);
    clean(where);
    if(what.equalsIgnoreCase("Tag")) {
        
      //Token do nível
      StringTokenizer st = new StringTokenizer(where,".");
      int tokens = st.countTokens();
      //SB para compor a string resultante após remoção da tag
      StringBuffer tr = new StringBuffer("");
      
      //checkNumber serve para controlar qual o token que desejamos ignorar e quais deveriam permanecer na string resultante
      int checkNumber = 0;
      String toRemove = "";
    // Whatever the level, this loop leaves toRemove on the last dotted segment of where:
    // 'Srv.A.B.T' gives 'T' with level 2 or 4, since the inner loop walks on to the end.
    while (st.hasMoreTokens()){
        //toRemove contém o conteúdo do token
      toRemove = st.nextToken();
      checkNumber ++;
      //condicional para controlar tokens que deverão permanecer na string resultante
      if(checkNumber == nivel){
            while(st.hasMoreTokens()){
                tr.append(toRemove);
                //Se esta condição não fosse utilizâda, teriamos um ponto no fim da string resultante
                if(checkNumber != st.countTokens()){
                    tr.append(".");
                }
                toRemove = st.nextToken();
                checkNumber ++;
                if(checkNumber == tokens){
                    tr.append(toRemove);
                }
            }
            break;
      }

    }      
    String a = changePoints(toRemove,"@",".");
    List<String> lista = config.optionNames(this.ssSection);
    // '@' in a segment stands for '.' in a stored tag name; each option whose second '*'-separated
    // part equals the segment is removed, and a value without '*' makes nextToken throw.
    for(String s: lista){
        StringTokenizer stt = new StringTokenizer(config.get(this.ssSection,s),"*");
        a = stt.nextToken();
        a = stt.nextToken();
      
      if (changePoints(toRemove,"@",".").equalsIgnoreCase(a)){
        config.remove(this.ssSection, s);
      }
    }
    
    // The option found by lookForTagName and any option keyed by the raw segment are removed as
    // well before saving.
    config.remove(this.ssSection, lookForTagName(changePoints(toRemove,"@",".")));

      try {
        config.remove(this.ssSection, toRemove);
        config.save("config.ini");
        toReturn = true;
      }
      catch(Exception e) {
        e.printStackTrace();
        toReturn = false;
      }
    }
    else if(what.equalsIgnoreCase("Group")) {
      
          // Removes each option whose value starts, ignoring case, with ssPath, saving after each;
          // only a prefix is compared, so ssPath 'A.B' also removes 'A.BC*x'.
          List<String> l = config.optionNames(ssSection);
     for(String s: l) {
              
       String value = config.get(ssSection, s);
       if(value.length() >= ssPath.length()){
           String toCompare = value.substring(0,ssPath.length());                      
           if(toCompare.equalsIgnoreCase(ssPath)){
           checkDelete = true;
           }
           else{
            checkDelete = false;                    
           }
       }
       else{
           checkDelete = false;                    
       }
       if (checkDelete == true){
           try {
                config.remove(this.ssSection, s);
                config.save("config.ini");
                toReturn = true;
            }
            catch(Exception e) {
            e.printStackTrace();
            toReturn = false;
            }
       }
     }
    }
  return toReturn;
  }
  
  public String changePoints(String s, String a, String b){
      // String.replace swaps every literal occurrence: ('a@b@c', '@', '.') gives 'a.b.c'.
      if (s.contains(a)){
          s = s.replace(a, b);
      }
      return s;
  }

    /**
     * Takes the first OPC tag value containing tag as a substring, so 'T1' also matches 'T10';
     * with no match the last value scanned is used, and with no values at all nextToken throws.
     * The part after the first '*' needs at least two dotted segments.
     */
    public List<String> getInicialFinal(String tag, DBProxy db){
        String id="";
        search:
        for(OPCServer opc: this.ListofOPCServers) {
         List<String> lista = this.config.optionNames(opc.tags);
         for(String s: lista) {
           id=this.config.get(opc.tags,s);
           if (id.contains(tag)){
               break search;
           }
         }
        }
        StringTokenizer sta = new StringTokenizer(id,"*");
        String path = sta.nextToken();
        path = sta.nextToken();

       StringTokenizer st = new StringTokenizer(path,".");
       String ugh = st.nextToken();
       // The unit number follows "UGH". For example, path "CGH1UGH5.ABC.x" gives ugh "5" and
       // syst "ABC", so the table is "tags_abc05".
       ugh = ugh.substring(ugh.indexOf("UGH") + 3);
       // Without 'UGH', indexOf gives -1 and only the segment's first two characters are dropped.
       String syst = st.nextToken();
       return db.InicialAndFinalPoints("tags_"+syst.toLowerCase()+ "0" + ugh, tag);
    }

    /**
     * 'Srv.A.B' gives ssServer 'Srv' and ssPath 'A.B'; a single segment leaves ssPath empty, and
     * an empty where makes nextToken throw. ssSection takes the tags section of the last OPC
     * server matching ssServer ignoring case, and keeps its old value if none does.
     */
    public void clean(String where){
    StringBuffer sb = new StringBuffer("");
    
    StringTokenizer g = new StringTokenizer(where,".");
    String nome = g.nextToken();
    String aa = "";
    ssServer = nome;
    int ii = 0;
    int con = g.countTokens();
    while (g.hasMoreTokens()){
    ii++;
    aa = g.nextToken();
    sb.append(aa);
     
     if(ii != con){
      sb.append(".");
     }
    }

    ssPath = sb.toString();
    
    for(OPCServer server: this.ListofOPCServers) {
     if(ssServer.equalsIgnoreCase(server.name)){
      ssSection = server.tags;
     }
    }    
    
    }

    /**
     * Returns the first option name whose value's second '*'-separated part equals tipo ignoring
     * case, or an empty string.
     */
    public String lookForTagName(String tipo){
       
        List<String> lista = this.config.optionNames(this.ssSection);
        for(String s: lista){
            StringTokenizer stt = new StringTokenizer(this.config.get(this.ssSection,s),"*");
            String a = stt.nextToken();
            a = stt.nextToken();

            if (tipo.equalsIgnoreCase(a)){
              return s;
            }

        }

        return "";
    }
    
    /**
     * A Group rename rewrites path prefixes and a TAG rename rewrites tag names in the section
     * chosen by clean(where). Returns false when where holds only a server name, else the last
     * save's result.
     */
    public boolean editItem(String what, String where, String oldName, String newName) {
        stringError = "";
        boolean toReturn = false;
        int operation = 10;
        StringBuffer toChange = new StringBuffer("");
        clean(where);

         if(!ssPath.equalsIgnoreCase("")){

            if(what.equalsIgnoreCase("Group")){
                List<String> l = config.optionNames(ssSection);

             if(operation != 0){
                 
               for(String name: l) {
                //Token que contém a propriedade em ssSection
                String proTk = config.get(ssSection, name);
                //Altera oldName se este tem pontos 
                if(oldName.contains(".")){
                   oldName = changePoints(changePoints(oldName,".","@")," ","$");
                }
                // split takes a regex, where '$' is an end anchor, so '$' is mapped to '!' on both
                // sides first. Only a value whose path starts with the whole of ssPath is split: ssPath
                // "A.B" splits "A.B*3" into "" and "*3", and leaves "X.A.B*3" and "A.B2*3" whole.
                String [] result = changePoints(proTk,"$","!").split("^" + Pattern.quote(changePoints(ssPath,"$","!")) + "(?=[.*])", 2);
                String anotherPart = "";
                // A value not starting with ssPath stays one piece and is untouched; otherwise the
                // rest is appended to ssPath with its last segment swapped: ssPath 'A.B', newName
                // 'C', value 'A.B*3' give 'A.C*3'.
                if(result.length != 1){
                 for(int x=0; x<result.length; x++){
                  anotherPart = result[x];
                  }
                toChange.append(changeName(ssPath,newName)+ anotherPart);
                try {
                config.set(this.ssSection, name, toChange.toString()); 
                // Cleared so the next value builds from empty; config.ini is saved after every
                // rewrite.
                toChange.delete(0, toChange.length());
                config.save("config.ini");
                    toReturn = true;
                    }
                catch(Exception e) {
                e.printStackTrace();
                toReturn = false;
                   }
                  }
               }
             }
            }
            else if(what.equalsIgnoreCase("TAG")){                    

           List<String> lista = config.optionNames(ssSection);        
                   
           // Every option is written back as its first two '*'-separated parts; only the one whose
           // tag name matches oldName, with '@' read as '.', is removed and set again under the
           // same key with newName. A save follows each option.
           for(String s: lista){
            StringTokenizer stt = new StringTokenizer(config.get(ssSection,s),"*");
            String path= stt.nextToken();
            String tagName= stt.nextToken();
                
      
            if (changePoints(oldName,"@",".").equalsIgnoreCase(tagName)){
                config.remove(this.ssSection, s);
                tagName = changePoints(newName,"@",".");
            }
            config.set(this.ssSection, s, path + "*" + tagName);
            try {
                config.save("config.ini");
                toReturn = true;
            }
            catch(Exception e) {
                e.printStackTrace();
                 toReturn = false;
            }
           }
            }
         
        }
        else{
            toReturn = false;
        }


    return toReturn;
    }

  public void saveConfig(){
    String tempo;
    // The copy is named config_ plus day, month, year, hour, minute and second joined by
    // underscores, so two saves in one second share a file.
    tempo = new SimpleDateFormat("dd_MM_yyyy__HH_mm_ss").format(new Date());
    try {
    config.save("config_"+tempo+".ini");
    }
  catch(Exception e) {
      e.printStackTrace();
  }
  }

  /**
   * Replaces the last dotted segment: 'A.B.C' with 'X' gives 'A.B.X', one segment gives just
   * newName, an empty s gives an empty string.
   */
  public static String changeName(String s,String newName){
    StringTokenizer st = new StringTokenizer(s,".");
    int k = st.countTokens();
    StringBuffer sb = new StringBuffer();
     for(int i=0; i<k; i++){
       if(i != k-1){
        sb.append(st.nextToken());
        sb.append(".");
    }
     else{
       sb.append(newName);
        }

    }

        return sb.toString();
  }

  public OPCProxy StartOPC() {
    // OPCLibrary 1 selects OPCProxyjopc and every other value OPCProxyosc.
    if (OPCLibrary == 1) {
      opcProxy = new OPCProxyjopc(this);
    }
    else {
      opcProxy = new OPCProxyosc(this);
    }
    return opcProxy;
  }

  public String GetUserToAlert(int kof){

    return null;
  }

  /**
   * Returns the first template whose id equals var exactly, case included, or an empty string; the
   * UPDATE and INSERT lookups work the same way.
   */
  public String getSelectCmd(String var){
    for (StringVar sv : ListofSELECT){
      if (var.equals(sv.getId())){
        return sv.getValue();
      }
    }
    return "";
  }

  public String getUpdateCmd(String var){
    for (StringVar sv : ListofUPDATE){
      if (var.equals(sv.getId())){
        return sv.getValue();
      }
    }
    return "";
  }

  public String getInsertCmd(String var){
    for (StringVar sv : ListofINSERT){
      if (var.equals(sv.getId())){
        return sv.getValue();
      }
    }
    return "";
  }


  public boolean isSimul(Tag t) {
    if(t.getType() == 1) {
      return true;
    }
    return false;
  }

  public boolean isDB(Tag t) {
    if(t.getType() == 2) {
      return true;
    }
    return false;
  }

  public boolean isOPC(Tag t) {
    if(t.getType() == 3) {
      return true;
    }
    return false;
  }

   public boolean isInternal(Tag t) {
    if(t.getType() == 4) {
      return true;
    }
    return false;
  }



    /**
     * Resolves the table name exactly as getInicialFinal does and passes it with tag to
     * db.HaveElements.
     */
    public String HaveElements(String tag, DBProxy db){
    String id="";
    search:
    for(OPCServer opc: this.ListofOPCServers) {
     List<String> lista = this.config.optionNames(opc.tags);
     for(String s: lista) {
       id=this.config.get(opc.tags,s);
       if (id.contains(tag)){
           break search;
       }
     }
    }
    StringTokenizer sta = new StringTokenizer(id,"*");
    String path = sta.nextToken();
    path = sta.nextToken();
    StringTokenizer st = new StringTokenizer(path,".");
    String ugh = st.nextToken();
    ugh = ugh.substring(ugh.indexOf("UGH") + 3);
    String syst = st.nextToken();
    return db.HaveElements("tags_"+syst.toLowerCase()+ "0" + ugh, tag);
}
    /**
     * Same table lookup; dates go from day/month/year to year-month-day and ':00' is appended to
     * times, so '5/6/7' with '14:30' becomes '7-6-5 14:30:00'.
     */
    public List<String> chartDatas(String tag, String di,String hi,String df,String hf,Configuration conf, DBProxy db){
    String id="";
    search:
    for(OPCServer opc: this.ListofOPCServers) {
     List<String> lista = this.config.optionNames(opc.tags);
     for(String s: lista) {
       id=this.config.get(opc.tags,s);
       if (id.contains(tag)){
           break search;
       }
     }
    }
    StringTokenizer sta = new StringTokenizer(id,"*");
    String path = sta.nextToken();
    path = sta.nextToken();
    StringTokenizer st = new StringTokenizer(path,".");
    String ugh = st.nextToken();
    ugh = ugh.substring(ugh.indexOf("UGH") + 3);
    String syst = st.nextToken();
    di = dateFormat(di);
    df = dateFormat(df);

     return db.ReadTagFromDBforTendency("tags_"+syst.toLowerCase()+ "0" + ugh,tag, di + " " + hi+":00",df + " " + hf+ ":00");
    }
    /**
     * Reorders without padding; fewer than three '/' parts throw.
     */
    public String dateFormat(String di){
     StringTokenizer stt = new StringTokenizer(di,"/");
     String d = stt.nextToken();
     String m = stt.nextToken();
     String a = stt.nextToken();
    return a+"-"+m+"-"+d;
    }


    /**
     * sgroupCount 0 refuses a same-named tag at the same path, 1 any entry at that path. On
     * success path 'Srv.A.B', name 'T1', type 'x' store T1 = 'A.B*x'; a refusal returns false with
     * stringError set.
     */
    public boolean addTag(String path, String name, String type, String sgroupCount){
    stringError = "";
    boolean toReturn = false;
    int groupCount = Integer.parseInt(sgroupCount);
    clean(path);
        
        if (hasTag(groupCount,name)){
            
            StringBuffer sb = new StringBuffer(ssPath);
            sb.append("*" + type);
                config.set(this.ssSection, name, sb.toString()); 
                try {
                config.save("config.ini");
                    toReturn = true;
                    }
                catch(Exception e) {
                e.printStackTrace();
                toReturn = false;
                   }
            
                    
        return toReturn;
    
   }
        return toReturn;
    }


    /**
     * Compares only each value's part before the first '*'; ident values other than 0 and 1 never
     * refuse.
     */
    public static boolean hasTag(int ident,String name){
            
    List<String> l = config.optionNames(ssSection);

     for(String n: l) {
       String toCompare = config.get(ssSection, n);
       toCompare = new StringTokenizer(toCompare,"*").nextToken();
        if((ident == 0) && (toCompare.equalsIgnoreCase(ssPath)) && (name.equalsIgnoreCase(n))){
            stringError = "Tag já existente";
            return false;
        }
        else if((ident == 1) && (toCompare.equalsIgnoreCase(ssPath))){
            stringError = "Grupo final já existente";
            return false;
        }
     }
        return true;
    }


    /**
     * Any exception shows an error dialog; paths already found stay in the result, since lookFor
     * fills that same list.
     */
    public ArrayList<String> buscarArquivoPorNome(String palavra, String caminhoInicial) {
        ArrayList<String> lista=new ArrayList<String>();
        try{
            File arquivo= new File(caminhoInicial);
            lista= lookFor(arquivo,palavra,lista);
        } catch(Exception e){
            JOptionPane.showMessageDialog(null, "Caminho Inválido");
        }
        return lista;
    }

    public ArrayList<String> lookFor(File arquivo, String palavra, ArrayList<String> lista){

        // Depth-first, children before their directory. The contains test is case-sensitive, while
        // an exact name also matches ignoring case. A directory that cannot be listed gives null
        // from listFiles, and the exception ends the whole search.
        if (arquivo.isDirectory()){
            File[]      subPastas= arquivo.listFiles();
            for (int i=0; i< subPastas.length;i++){
                  lista=lookFor(subPastas[i],palavra,lista);
            }
                if(arquivo.getName().equalsIgnoreCase(palavra)) {
                    lista.add(arquivo.getAbsolutePath());
                } else{
                    if((arquivo.getName().indexOf(palavra))>-1) {
                        lista.add(arquivo.getAbsolutePath());
                    }
                }
     } else {
            if(arquivo.getName().equalsIgnoreCase(palavra)){
                lista.add(arquivo.getAbsolutePath());
          }else {
                 if((arquivo.getName().indexOf(palavra))>-1){
                     lista.add(arquivo.getAbsolutePath());
                }
             }
     }
        return lista;
    }

    private String configSearchPath(){
        // Drops the last four characters of the first ';'-separated class path entry, so
        // 'dir/app.jar' gives 'dir/app'; a shorter entry such as the '.' default makes substring
        // throw.
        String adress = new StringTokenizer(System.getProperty("java.class.path", "."),";").nextToken();
        return adress.substring(0,adress.length() - 4);
    }

    /**
     * True only if s has the canonical path of a search result containing '.ini', which config.ini
     * also passes when it lies under the search path; an I/O error gives false.
     */
    private boolean isListedConfig(String s){
        try{
            String target = new File(s).getCanonicalPath();
            for(String o: buscarArquivoPorNome("config",configSearchPath())){
                if (o.contains(".ini") && new File(o).getCanonicalPath().equals(target)){
                    return true;
                }
            }
        }
        catch(IOException e){
            e.printStackTrace();
        }
        return false;
    }

    public String getConfigs(){
        StringBuffer sb = new StringBuffer("");
        String adress = configSearchPath();
        ArrayList<String> lista = buscarArquivoPorNome("config",adress);
        
        for(String o: lista){
            // Each listed path is followed by '\n\r'.
            if (o.contains(".ini")){
               sb.append(o + "\n\r");
            }
            
        }
    return sb.toString();
    }

   public void changeConfig(String s){
       try{
        if (!isListedConfig(s)){
            return;
        }
        // s is read before config.ini is deleted, as s may be config.ini itself
        IniEditor f = new IniEditor();
        f.load(s);
        // The result of delete is not checked; any failure is only printed.
        File c = new File("config.ini");
        c.delete();
        f.save("config.ini");
        //restart ikernel
        ServerMain.restartIkernelApp();

       }
       catch(Exception e){
          e.printStackTrace();
      }
   }

   public void deleteConfig(String s){
     // Only search results are deleted, and delete's result is ignored.
     if (!isListedConfig(s)){
         return;
     }
     File c = new File(s);
     c.delete();
  }

}
