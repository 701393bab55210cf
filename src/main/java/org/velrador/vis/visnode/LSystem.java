/*
 * String rewriting in the style of an L-system: iterate starts from the axiom and, depth times,
 * replaces each character by the rule at the same index as that character in the alphabet; getTree
 * returns the result. The constructors only call init when the object is exactly an LSystem, so a
 * subclass must call an init itself before iterate.
 */
package org.velrador.vis.visnode;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class LSystem {

	protected char[] m_defAlphabet = {'F', '+', '-', '[', ']', '*', 'X', 'M', '(', ')','/' };
	protected char[] m_alphabet;

	protected String m_defAxiom = "X";
	protected String m_axiom;

	/**
	 * Rule i replaces alphabet character i, so both arrays must line up and rules must cover the
	 * alphabet's length.
	 */
	protected String[] m_defRule = { "FF(2)", // F
			"+",                          // +
			"-(40)",                        // -
			"[",                          // [
			"]",                          // ]
			"*",                          // *
			"F-[[X]*(33)+X]+/F*(12)[+F/X]-X", // X
			"M",                          // M
			"(", // (
			")" , // )
			"/(60)" , // /
	};
	protected String[] m_rule;

	protected String m_tree;

	public LSystem()
	{
		if(getClass()==LSystem.class) init();
	}

	public LSystem(String axiom)
	{
		if(getClass()==LSystem.class) init(axiom);
	}

	public LSystem(String axiom, char[] alpha, String[] rule)
	{
		if(getClass()==LSystem.class) init(axiom, alpha, rule);
	}

	public void init(String axiom, char[] alpha, String[] rule)
	{
		m_alphabet = alpha;
		m_axiom=axiom;
		m_rule=rule;

		int length = m_rule.length;

		m_rule = new String[length];
		for (int i=0;i<length;i++) {
			m_rule[i] = rule[i];
			m_alphabet[i] = alpha[i];
		}

		m_tree = "";
	}

	public void init(String axiom)
	{
		m_alphabet = m_defAlphabet;
		m_axiom=axiom;

		int length = m_defRule.length;
		m_rule = new String[length];

		for (int i=0;i<length;i++)
		  m_rule[i] = m_defRule[i];

		m_tree = "";
	}

	public void init()
	{
		m_alphabet = m_defAlphabet;
		m_axiom=m_defAxiom;

		int length = m_defRule.length;
		m_rule = new String[length];

		for (int i=0;i<length;i++)
		  m_rule[i] = m_defRule[i];

		m_tree = "";

		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine engine = manager.getEngineByName("js");


		try {
            String s = "s=3.5;s";
            Object result = engine.eval(s);
			System.out.println(s + " = " + ((Double)result).doubleValue() * 4);
		} catch (ScriptException ex) {
		    ex.printStackTrace();
		}
	}

	public void iterate(int depth)
	{
		System.out.println("axiom: "+ m_axiom);
		// Each call restarts from the axiom, so depth counts from there and not from the previous
		// tree.
		m_tree = new String(m_axiom);

		int alphaLength = m_alphabet.length;
		int[] ruleLengths = new int[alphaLength];
		for (int n=0; n<alphaLength; n++)
			ruleLengths[n] = m_rule[n].length();

		// Characters not in the alphabet, such as the digits in "FF(2)", get no rule and vanish in
		// the next step, while "(" and ")" map to themselves and survive.
		for (int d=0; d<depth; d++) {
			// Precompute string length
			int finalLength = 0;
			int treeLength = m_tree.length();
			for (int i=0; i<treeLength; i++) {
				char s = m_tree.charAt(i);
				for (int n=0; n<alphaLength; n++) {
					if (s==m_alphabet[n]) {
						finalLength += ruleLengths[n];
						break;
					}
				}
			}

			StringBuffer newTree = new StringBuffer(finalLength);
			for (int i=0; i<treeLength; i++) {
				char s = m_tree.charAt(i);
				for (int n=0; n<alphaLength; n++) {
					if (s==m_alphabet[n]) {
						newTree.append(m_rule[n]);
						break;
					}
				}
			}
			m_tree = newTree.toString();
		}
	}

	public String getTree()
	{
		return m_tree;
	}

}
