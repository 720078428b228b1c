package ikernel;

import java.io.StringWriter;
import java.util.List;

import jess.Rete;
import nrc.fuzzy.jess.FuzzyRete;

// Uma base de regras de [Regras] ou [RegrasFuzzy] e o motor que a executa
public class RuleBase {
	public String name;
	public String fileName;
	public String message;
	public String starter;
	public String startersw;
	public String RouterQueue;
	public List<String> rq;
	public StringWriter sws;
	public int tagSelector;
	public Rete rb;
	public FuzzyRete frb;
	public boolean enabled;
}
