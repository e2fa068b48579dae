/*
 * Evaluates a boolean expression string built from t, f, parentheses and the uppercase words NOT,
 * AND, OR and XOR, using recursive descent over a cursor (pos, ch) that parse primes first. Binary
 * operators apply left to right with equal precedence, so "t OR t AND f" gives (t OR t) AND f,
 * which is false.
 */
package com.calvodex.erp.server.monitor.eventlog.configuration;

class BooleanParser {
	String str, operator;
	int pos = -1, ch;
	boolean isOperatorAvailable;

	BooleanParser(String evaluationString) {
		// All whitespace is removed first, so "t AND f" is scanned as "tANDf", and the word
		// boundaries come from the change of case.
		this.str = evaluationString.replaceAll("\\s","");
		this.isOperatorAvailable = false;	
	}

	private void nextChar() {
		ch = (++pos < str.length()) ? (int) str.charAt(pos) : -1;
	}

	private boolean eat(int charToEqual) {
		while (ch == ' ') nextChar();
		if (ch == charToEqual) {
			nextChar();
			return true;
		}
		return false;
	}

	public boolean parse() {
		nextChar();
		boolean x = parseExpression();
		return x;
	}

	// Grammar:
	// expression = factor | expression `XOR` factor | expression `AND` factor | expression `OR` factor
	// factor = `NOT` factor | `(` expression `)` | `t` | `f`
	private boolean parseExpression() {
		boolean x = parseFactor();

		while (true) {
			String opr ="";
			// When parseFactor reads an operator word that is not NOT, the word stays in operator
			// with isOperatorAvailable set, and it is consumed here instead of being scanned
			// again.
			if(isOperatorAvailable || (ch >= 'A' && ch <= 'Z')) {
				if(isOperatorAvailable) {
					opr = operator;
				}
				else {
					opr = getOperator();
				}
				if (opr.equals("XOR")) {
					isOperatorAvailable = false;
					boolean y = parseFactor();
					// Exclusive or: true when exactly one of x and y is true.
					x = (x || y) && !(x && y);
					continue;
				}
				if (opr.equals("AND")) {
					isOperatorAvailable = false;
					boolean y = parseFactor();
					x = x && y;
					continue;
				}
				else if (opr.equals("OR")) {
					isOperatorAvailable = false;
					boolean y = parseFactor();
					x = x || y;
					continue;
				}
			}		
			return x;
		}
	}
	private boolean parseFactor() {
		if ((isOperatorAvailable) || (ch >= 'A' && ch <= 'Z')) {
			String opr = "";
			if(isOperatorAvailable) {
				opr = operator;
			}
			else {
				opr = getOperator();
			}
			if (opr.equals("NOT")) {
				isOperatorAvailable = false;
				boolean y = parseFactor(); 
				return !y;
			}
		}
		// A factor that matches none of the forms below yields true without consuming a character.
		boolean x = true;
		if (eat('(')) { // parentheses
			x = parseExpression();
			eat(')');
		}
		else if (eat('t')) { //keyword 't'
			x = true;
		}
		else if (eat('f')) { //keyword 'f'
			x = false;
		}
		return x;
	}
	private String getOperator() {
		int startPos = this.pos;
		while (ch >= 'A' && ch <= 'Z') nextChar();
		String opr = str.substring(startPos, this.pos);
		this.operator = opr;
		isOperatorAvailable = true;
		return opr ;	
	}
}
