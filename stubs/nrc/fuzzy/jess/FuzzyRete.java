// Stand-in for FuzzyJ's nrc.fuzzy.jess.FuzzyRete (no registry serves FuzzyJ): the jess.Rete
// stand-in, with no fuzzy additions.
package nrc.fuzzy.jess;

public class FuzzyRete extends jess.Rete {
}
