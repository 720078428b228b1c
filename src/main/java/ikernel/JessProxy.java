package ikernel;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import jess.Filter;
import jess.JessException;
import jess.Rete;

/**
 * Drives the plain Jess rule bases from conf.kb, one Rete per rule base, and gathers their router
 * output by name in pr.
 */
public class JessProxy {

private IKernelApp iKernelApp;

private Configuration configuration;

private Logger logger;

private List<RuleBase> RuleBases;
   
public Map<String,String> pr;
public Map<String, String> pro;
private Map<String,String> fr;
private Map<String,StringWriter> sw;

  public JessProxy(Configuration conf) throws JessException {  	
	    
	    configuration = conf;
	    RuleBases = conf.kb;
	    
	    for(RuleBase r : RuleBases ) {
			// Only rule bases whose starter is "always" start enabled; the others are gated each
			// cycle by machineEnabled.
			r.rb = new Rete(); 

			// Set the status of each machine
			if(r.starter.equalsIgnoreCase("always")) {
			      r.enabled = true; 
			} else {
				  r.enabled = false;
			}
		}	    
	    
	    
	    
	    for( RuleBase r : RuleBases ) {	
	    	r.rb.clear();	
	    }
	    
	    
	    for(RuleBase r : RuleBases ) {
	    	// Each file is loaded into an engine cleared just above, so an engine holds only its
	    	// own rules.
	    	r.rb.batch(r.fileName);
		}
		    
	    pr = new HashMap<String,String>();
	    // pro keeps the last reported value of each output name; IKernelApp compares pr with it so
	    // only changes are reported.
	    pro = new HashMap<String,String>();
	    for(String s : conf.PR) {
	    	pr.put(s,"");	    	
	    	pro.put(s, "");
	    }	    
	    
	    fr = new HashMap<String,String>();	    
	    for(String s : conf.fr) {
	    	fr.put(s,"");	    	
	    }
	    	    	    
	    sw = new HashMap<String,StringWriter>();	    	    
	    
  } 

  public void RefreshOPCServers(List<OPCServer> opcservers) {
	  for( RuleBase r : RuleBases ) {
		  try {			
			  // Each engine has its own try, so a failure is logged and the other rule bases still
			  // receive the servers.
			  r.rb.addAll(opcservers);
			} catch (Exception e) {
  	          Logger.Log(e.toString());
			}
	  } 
  }
  
  public void RefreshDFIDevices(List<DFIDevice> dfidevices) {
	  for( RuleBase r : RuleBases ) {
		  try {			
			  r.rb.addAll(dfidevices);
			} catch (Exception e) {
	          Logger.Log(e.toString());
			}	  
	  } 
  }
  
  public void ExecuteCycle(int level, Collection<Tag> tags) {
    SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    // Limpar todos os Strings Writers
    sw.clear();
    
    // Set a StringWriter for each Machine's rule
    for(String s : configuration.sr) {
    	// Writers are rebuilt on every call, so a starter-gated machine only sees output from rule
    	// bases run earlier in this same call.
    	sw.put(s,new StringWriter());
    }
    	    
    // Process the system
    for (RuleBase r : RuleBases) {
      if (machineEnabled(r)) {	    	  
    	try {
    		r.rb.addAll(tags); 	 	      
	      // Each name in r.rq must also be in configuration.sr, or its router gets no writer.
	      for (String s : r.rq)
	        r.rb.addOutputRouter(s,sw.get(s));	        
	      r.rb.run();

	      // Atribuir os outputs nas variaveis da IKernel
	      for(String s : configuration.sr) { 
	    	  // Writers are shared by all rule bases, so pr accumulates output from every enabled
	    	  // machine so far in this call.
	    	  StringWriter sww = sw.get(s);
	        pr.remove(s);
	        pr.put(s,sww.toString());		      		      
	      }
	  	} catch (JessException e) {			  		 
  		  Logger.Log(e.toString());
  	    }	      
        Logger.Log(r.message + sdf.format(new Date()));    
      }
    }
   
    // Routers are removed from every rule base, enabled or not, after all have run.
    for (RuleBase r : RuleBases)
	      for (String s : r.rq)
	        r.rb.removeOutputRouter(s);
  }
	
	// This method will check to see if the machine is on or off
	public boolean machineEnabled(RuleBase r) {
	  // r.startersw must name an entry of configuration.sr, or sw.get returns null and toString
	  // throws. The whole text is compared with starter, ignoring case.
	  if(r.starter.equalsIgnoreCase("always"))
	    return true;
	  else {
		// Colocar a saida desse componente no estartersw
	    String starter = sw.get(r.startersw).toString();
	    if(starter.equalsIgnoreCase(r.starter))
	      return true;
	    else
	      return false;
	  }
	}

	// cod and group are filled in for the caller
	public void routMessage(String message, StringBuffer cod, StringBuffer group) { 
		cod.setLength(0); 
	    group.setLength(0);  
	   
	    int i;
	    if(!(message.equals(""))) {
		  StringTokenizer st1 = new StringTokenizer(message,"#");
		  // Tokens cycle through positions 1 to 3: first of each triple to cod, second to group,
		  // third dropped. "C1#G1#X" gives cod "C1#" and group "G1#".
		  i = 1;
		  while(st1.hasMoreTokens()) {
	        String s = st1.nextToken();
		    if(i == 1) cod.append(s + "#");
		   	if(i == 2) group.append(s + "#");		   
		    if (++i > 3) i = 1;
		   } 
		}
	}
	  
	public void ExecuteFuzzyCycle(int level) {
		
	}
	
	// Get the tags from the database
	public Collection<Tag> GetDBTags() {
	// One timestamp is stamped on every matching tag; a tag held by several rule bases is added
	// once per rule base.
	Collection<Tag> tt = new ArrayList<Tag>();		 
	// Unixtime em milisegundos
	long timestamp = System.currentTimeMillis();		
		
	for (RuleBase r : RuleBases) {		
	  Iterator it = r.rb.getObjects(new Filter.ByClass(Tag.class));
	  while(it.hasNext()) {
	    Tag result = (Tag) it.next();		   
	    // Verificar se o Tag esta p ser Monitorado e se e do tipo DB
	    if(result.getMonitored() && result.getType() == 1) {
	      result.setTime(timestamp);
	      tt.add(result);
	    }
	  }
	}
	return tt;	
}
	
// Get the tags from the OPC Server
public Collection<Tag> GetOPCTags() {
	Collection<Tag> tt = new ArrayList<Tag>();		 
	// Unixtime em milisegundos
	long timestamp = System.currentTimeMillis();		
		
	for (RuleBase r : RuleBases) {		
	  Iterator it = r.rb.getObjects(new Filter.ByClass(Tag.class));
	  while(it.hasNext()) {
	    Tag result = (Tag) it.next();
	    // Verificar se o Tag esta p ser Monitorado e se e do tipo OPC
	    if(result.getMonitored() && result.getType() == 2) {
	      result.setTime(timestamp);
	      tt.add(result);
	    }
	  }
	}
	return tt;	
}

// Get the tags from the SpecialTag
public Collection<Tag> GetSpecialTags() {
	Collection<Tag> tt = new ArrayList<Tag>();		 
	// Unixtime em milisegundos
	long timestamp = System.currentTimeMillis();		
		
	for (RuleBase r : RuleBases) {		
	  Iterator it = r.rb.getObjects(new Filter.ByClass(Tag.class));
	  while(it.hasNext()) {
	    Tag result = (Tag) it.next();
	    // Verificar se o Tag esta p ser Monitorado e se e especial
	    if(result.getMonitored() && result.getType() == 3) {
	      result.setTime(timestamp);
	      tt.add(result);
	    }
	  }
	}
	return tt;	
}
	
public Collection<Tag> GetTagsInRuleBase(RuleBase r) {
		Collection<Tag> tt = new ArrayList<Tag>();			 	
		Iterator it = r.rb.getObjects(new Filter.ByClass(Tag.class));
		while(it.hasNext()) {
		    Tag result = (Tag) it.next();			   
		    tt.add(result);
		}
	return tt;	
}
  
public void Reset() {
    // Reset the entire workspace
	try {
		// One try covers all engines, so a failure stops the remaining resets and removals.
		for (RuleBase r : RuleBases )
			r.rb.reset();
		// E necessario remover os opcservers e dfidevices anteriores do workspace
		for (RuleBase r : RuleBases ) {
			// Tag facts are removed too, so the next cycle's addAll does not add on top of the old
			// facts.
			r.rb.removeFacts("OPCServer");	
			r.rb.removeFacts("DFIDevice");	
			r.rb.removeFacts("Tag");
		}
	} catch (Exception e) {
      Logger.Log(e.toString());
	}  
  }
  
  public void PrintWorkspace(String m) {    
    System.out.println(m);
    for (RuleBase r : RuleBases ) {
      Iterator it = r.rb.getObjects(new Filter.ByClass(Tag.class));
      while(it.hasNext()) {
     	 System.out.println("--" + it.next().toString());
      }
    }    	  
  }
}
