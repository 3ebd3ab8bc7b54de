/*
 * Converts an infix filter expression in strRawExpression into reverse Polish notation, kept as
 * string tokens in m_listRPN, with a shunting-yard pass. convertToRPN walks the characters and
 * hands them to procParentheses, procOperator and procDigit. These share the operator stack
 * m_stackOperator and the flags needOp and needDigit, which decide whether an operand or an
 * operator may come next. A '-' with no operand before it is folded into the number that follows,
 * and getRPN renders the tokens as comma-terminated text. No state is ever reset, so each instance
 * converts one expression.
 */
package cn.melmera.mrfile.socket;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ExpressionParser {

	public enum OperatorType {
		Unknown,
		Plus,
		Subtract,
		MultiPly,
		Divide,
		LParentheses,
		RParentheses,
		Mod,
		Power,
		BitwiseAnd,
		BitwiseOr,
		And,
		Or,
		Not,
		Equal,
		Unequal,
		GT,
		LT,
		GTOrEqual,
		LTOrEqual,
		LShift,
		RShift,
		Numeric,
	}

	/**
	 * Input; set it before calling convertToRPN.
	 */
	public String strRawExpression = "";
	/**
	 * Output tokens in RPN order, operands and operator symbols mixed as Strings; convertToRPN
	 * never clears it, so a failed conversion can leave partial output here.
	 */
	public List m_listRPN = new ArrayList();
	/**
	 * Operators and '(' waiting to be emitted; they leave by precedence in procOperator, at a ')',
	 * or when convertToRPN drains the stack at the end.
	 */
	public Stack<OperatorType> m_stackOperator = new Stack<OperatorType>();

	/**
	 * Gives the symbol written into the RPN output; Divide, Mod, Power, Unknown and Numeric have
	 * no case and get null.
	 */
	public String getOperator(OperatorType oType) {
		switch (oType) {
		case Plus:
			return "+";

		case Subtract:
			return "-";

		case MultiPly:
			return "*";

		case LParentheses:
			return "(";

		case RParentheses:
			return ")";

		case BitwiseAnd:
			return "&";

		case BitwiseOr:
			return "|";

		case And:
			return "&&";

		case Or:
			return "||";

		case Not:
			return "!";

		case Equal:
			return "=";

		case Unequal:
			return "!=";

		case GT:
			return ">";

		case LT:
			return "<";

		case GTOrEqual:
			return ">=";

		case LTOrEqual:
			return "<=";

		case LShift:
			return "<<";

		case RShift:
			return ">>";

		default:
			break;
		}

		return null;

	}

	/**
	 * Only these types can be popped off the stack by a later operator in procOperator; any other
	 * type stays until a ')' or the end of input drains it.
	 */
	public boolean IsBaseOperator(OperatorType op) {
		switch (op) {
		case Plus:
		case MultiPly:
		case GT:
		case LT:
		case GTOrEqual:
		case LTOrEqual:
		case Equal:
		case Unequal:
			return true;
		default:
			break;
		}

		return false;
	}

	/**
	 * Higher binds tighter, e.g. MultiPly 6 over Plus 5, and comparisons 2 over And/Or 1; Unknown
	 * gets 0.
	 */
	private int GetNodeTypePRI(OperatorType nodeType) {
		switch (nodeType) {
		case Plus:
		case Subtract:
			return 5;

		case MultiPly:
		case Divide:
		case Power:
			return 6;

		case LParentheses:
			return 9;

		case RParentheses:
			return 9;

		case Mod:
			return 7;

		case BitwiseAnd:
		case BitwiseOr:
			return 3;

		case And:
		case Or:
			return 1;

		case Not:
			return 8;

		case Equal:
		case Unequal:
		case GT:
		case LT:
		case GTOrEqual:
		case LTOrEqual:
			return 2;

		case LShift:
		case RShift:
			return 4;

		case Unknown:
		default:
			break;
		}

		return 0;
	}

	/**
	 * Exact-match lookup; procOperator feeds it two-character candidates such as ">=" or "<>", and
	 * anything not listed comes back Unknown.
	 */
	private OperatorType ParseNodeType(String value) {

		if (value == null)
			return OperatorType.Unknown;

		if (value.equals("+"))
			return OperatorType.Plus;

		if (value.equals("-"))
			return OperatorType.Subtract;

		if (value.equals("*"))
			return OperatorType.MultiPly;

		if (value.equals("/"))
			return OperatorType.Divide;

		if (value.equals("%"))
			return OperatorType.Mod;

		if (value.equals("^"))
			return OperatorType.Power;

		if (value.equals("("))
			return OperatorType.LParentheses;

		if (value.equals(")"))
			return OperatorType.RParentheses;

		if (value.equals("&"))
			return OperatorType.BitwiseAnd;

		if (value.equals("|"))
			return OperatorType.BitwiseOr;

		if (value.equals("&&"))
			return OperatorType.And;

		if (value.equals("||"))
			return OperatorType.Or;

		if (value.equals("!"))
			return OperatorType.Not;

		if (value.equals("="))
			return OperatorType.Equal;

		if (value.equals("!=") || value.equals("<>"))
			return OperatorType.Unequal;

		if (value.equals(">"))
			return OperatorType.GT;

		if (value.equals("<"))
			return OperatorType.LT;

		if (value.equals(">="))
			return OperatorType.GTOrEqual;

		if (value.equals("<="))
			return OperatorType.LTOrEqual;

		if (value.equals("<<"))
			return OperatorType.LShift;

		if (value.equals(">>"))
			return OperatorType.RShift;

		return OperatorType.Unknown;

	}

	/**
	 * Positive when otype1 binds tighter, e.g. PRI(GTOrEqual, And) = 2 - 1 = 1.
	 */
	public int PRI(OperatorType otype1, OperatorType otype2) {
		return GetNodeTypePRI(otype1) - GetNodeTypePRI(otype2);
	}

	public boolean procParentheses(OperatorType opType) {
		if (opType != OperatorType.LParentheses) {
			boolean find = false;
			OperatorType tmp_op;
			// A ')' pops operators to the output down to the nearest '(' and discards it; with no
			// '(' on the stack it returns false, which fails convertToRPN.
			while (m_stackOperator.size() > 0) {
				if (m_stackOperator.peek() == OperatorType.LParentheses) {
					m_stackOperator.pop();
					find = true;
					break;
				}

				tmp_op = m_stackOperator.pop();
				m_listRPN.add(getOperator(tmp_op));
			}
			if (!find) {
				return false;
			}
		} else {
			// An operand must follow '(', so an operator right after it is rejected.
			needOp = false;
			m_stackOperator.push(opType);
		}
		return true;
	}

	/**
	 * Needs an operand just before (needOp), else returns -1; otherwise returns the index of the
	 * last character it consumed.
	 */
	public int procOperator(int index, OperatorType op, String exp) {
		if (!needOp) {
			return -1;
		}
		OperatorType tmp_op, opPrev;
		int strPos = index;
		// One-character lookahead: ">" then "=" gives ">=" and strPos moves to index + 1 so the
		// caller skips the '='; "&" then "&" gives And. An operator as the last character makes
		// charAt throw StringIndexOutOfBoundsException.
		tmp_op = ParseNodeType(getOperator(op) + exp.charAt(index + 1));
		if (tmp_op != OperatorType.Unknown) {
			op = tmp_op;
			strPos = index + 1;
		}

		if (m_stackOperator.size() > 0) {
			while (m_stackOperator.size() > 0) {
				opPrev = m_stackOperator.peek();

				// Pops while the top is a base operator binding at least as tightly: at "&&" after
				// ">=", PRI is 1 >= 0, so ">=" is emitted first; a '(' or a non-base top stops the
				// loop.
				if (!IsBaseOperator(opPrev) || PRI(opPrev, op) < 0)
					break;

				m_listRPN.add(getOperator(opPrev));
				m_stackOperator.pop();
			}

			m_stackOperator.push(op);

		} else {
			m_stackOperator.push(op);
		}

		needOp = false;
		return strPos;
	}

	/**
	 * needDigit is set by a unary '-'; needOp is true right after an operand, when only an
	 * operator or ')' may follow.
	 */
	public boolean needDigit = false;
	public boolean needOp = false;

	/**
	 * Returns the index of the operand's last character, or -1 when no operand is allowed here or
	 * nothing was read.
	 */
	public int procDigit(int index, String exp) {
		if (needOp) {
			return -1;
		}

		char c;

		int strPos = -1;

		StringBuffer sb = new StringBuffer();

		// A leading digit reads digits only, so in "100abc" the letters arrive as a second operand
		// and are rejected because needOp is already true.
		if (Character.isDigit(exp.charAt(index))) {
			for (int i = index; i < exp.length(); i++) {
				c = exp.charAt(i);
				if (!Character.isDigit(c)) {
					break;
				}

				sb.append(c);
				strPos = i;
			}
		} else {
			// Otherwise reads a name up to whitespace or an operator character, e.g. "MSG_TIME>="
			// yields "MSG_TIME"; a character such as '/' reaching here reads nothing and yields
			// -1.
			for (int i = index; i < exp.length(); i++) {
				c = exp.charAt(i);
				if (isOperatorORwhiteSpace(c)) {
					break;
				}

				sb.append(c);
				strPos = i;
			}
		}

		String data = sb.toString();

		needOp = true;

		// The unary minus pushed its Subtract just before, so popping it removes that marker and
		// signs the number, e.g. "<=-100" emits "-100".
		if (needDigit) {
			OperatorType neighborOperator = m_stackOperator.pop();
			if (neighborOperator == OperatorType.Subtract) {

				data = "-" + data;
			}

			needDigit = false;
		}



		m_listRPN.add(data);

		return strPos;
	}

	/**
	 * Characters that end a name in procDigit.
	 */
	public boolean isOperatorORwhiteSpace(char c) {
		if (Character.isWhitespace(c))
			return true;

		String op = "><=&|()!+-*/%^";
		if (op.indexOf(c) != -1) {
			return true;
		}

		return false;
	}

	/**
	 * Substring test, so single characters such as "(" and pairs such as "!=" or ">=" all match.
	 */
	public static boolean isOperator(String op) {
		String ops = "()!=>=<=";
		return ops.indexOf(op) != -1;
	}

	/**
	 * Substring test: "&", "&&", "|" and "||" all match.
	 */
	public static boolean isLogicOperator(String op) {
		String ops = "&&||";
		return ops.indexOf(op) != -1;
	}

	public ExpressionParser() {
	}

	/**
	 * Returns false on rejected characters, an operand or operator out of place, a ')' with no
	 * '(', a leftover '(' or a trailing operator.
	 */
	public boolean convertToRPN() {
		if (!isAvailExpression()) {
			return false;
		}

		OperatorType oType;

		char c;

		for (int i = 0; i < strRawExpression.length(); i++) {

			c = strRawExpression.charAt(i);

			// A unary minus must be followed directly by a digit; otherwise the loop stops and,
			// with needOp still false, the method returns false.
			if (needDigit) {
				if (!Character.isDigit(c))
					break;
			}

			if (Character.isWhitespace(c))
				continue;

			switch (c) {

			case '(':
				procParentheses(OperatorType.LParentheses);
				break;

			case ')':
				if (!procParentheses(OperatorType.RParentheses)) {
					return false;
				}
				break;

			case '+':
				oType = OperatorType.Plus;
				procOperator(i, oType, strRawExpression);
				break;

			case '-':
				// With no operand before it, '-' is a sign, as in "x<=-100".
				if (!needOp) {
					needDigit = true;
					m_stackOperator.push(OperatorType.Subtract);
				} else {
					procOperator(i, OperatorType.Subtract, strRawExpression);
				}
				break;

			case '*':
				oType = OperatorType.MultiPly;
				procOperator(i, oType, strRawExpression);
				break;

			case '&':
				oType = OperatorType.BitwiseAnd;
				// Assigning the result lets a two-character operator skip its second character,
				// and a -1 ends the conversion below.
				i = procOperator(i, oType, strRawExpression);
				break;

			case '|':
				oType = OperatorType.BitwiseOr;
				i = procOperator(i, oType, strRawExpression);
				break;

			case '!':
				oType = OperatorType.Not;
				i = procOperator(i, oType, strRawExpression);
				break;

			case '=':
				oType = OperatorType.Equal;
				i = procOperator(i, oType, strRawExpression);
				break;

			case '>':
				oType = OperatorType.GT;
				i = procOperator(i, oType, strRawExpression);
				break;

			case '<':
				oType = OperatorType.LT;
				i = procOperator(i, oType, strRawExpression);
				break;

			default:
				i = procDigit(i, strRawExpression);
				break;
			}

			if (i < 0) {
				return false;
			}
		}

		// The expression must end on an operand.
		if (!needOp) {
			return false;
		}

		while (m_stackOperator.size() > 0) {
			// A '(' still on the stack was never closed.
			if (m_stackOperator.peek() == OperatorType.LParentheses) {
				return false;
			}

			m_listRPN.add(getOperator(m_stackOperator.pop()));
		}

		return true;
	}

	/**
	 * Each token is followed by a comma; main's expression yields
	 * "MSG_TIME,sadfsfds,>=,MSG_TIME,-100,<=,&&,".
	 */
	public String getRPN() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_listRPN.size(); i++) {
			sb.append(m_listRPN.get(i) + ",");
		}

		return sb.toString();
	}

	/**
	 * Rejects commas, colons and quote marks in ASCII and full-width or typographic forms; a comma
	 * inside an operand could not be told apart from getRPN's separator.
	 */
	public boolean isAvailExpression() {
		if (strRawExpression.indexOf(",") != -1
				|| strRawExpression.indexOf("，") != -1)
			return false;

		if (strRawExpression.indexOf("'") != -1)
			return false;

		if (strRawExpression.indexOf("‘") != -1
				|| strRawExpression.indexOf("’") != -1)
			return false;

		if (strRawExpression.indexOf("\"") != -1)
			return false;

		if (strRawExpression.indexOf("”") != -1
				|| strRawExpression.indexOf("“") != -1)
			return false;

		if (strRawExpression.indexOf(":") != -1
				|| strRawExpression.indexOf("：") != -1)
			return false;

		return true;
	}

	public static void main(String[] args) {
		ExpressionParser expParser = new ExpressionParser();

		expParser.strRawExpression = "(   MSG_TIME>=sadfsfds && MSG_TIME<=-100)";
		expParser.convertToRPN();
		System.out.println(expParser.getRPN());
	}
}
