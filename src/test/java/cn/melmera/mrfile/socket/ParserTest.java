/*
 * Checks two parsers without a server. QueryCondition.parseQuery returns a message naming the
 * first error in a comma-separated query. ExpressionParser's convertToRPN turns a condition into
 * comma-terminated reverse Polish tokens, or reports failure.
 */
package cn.melmera.mrfile.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ParserTest {

	private static String parse(String query) {
		return new QueryCondition().parseQuery(query, false);
	}

	private static String rpn(String expression) {
		ExpressionParser parser = new ExpressionParser();
		parser.strRawExpression = expression;
		// Returns null when convertToRPN refuses the expression, so one return value tells a
		// refusal apart from a result.
		return parser.convertToRPN() ? parser.getRPN() : null;
	}

	@Test
	public void parseQueryNamesWhatIsWrong() {
		assertEquals("query string error.", parse("querymr"));
		assertEquals("must start with 'timeSpanCount'", parse("querymr,maxCount,1"));
		assertEquals("timeSpanCount must between 0 and 500.", parse("querymr,timeSpanCount,501"));
		assertEquals("timeEnd must greater than or equal to timeEnd.", parse("querymr,timeSpanCount,1,timeSpan,20,10"));
		assertEquals("'maxCount' must be after 'timeSpan'.", parse("querymr,timeSpanCount,1,timeSpan,10,20,lacciCount,1"));
		assertEquals("lacciCount must between 0 and 250.", parse("querymr,timeSpanCount,1,timeSpan,10,20,maxCount,5,lacciCount,0"));
		assertEquals("conditionCount must between 0 and 30.",
				parse("querymr,timeSpanCount,1,timeSpan,10,20,maxCount,5,lacciCount,1,lacci,1,2,conditionCount,31"));
		assertEquals("parse query string error.pls check it.", parse("querymr,timeSpanCount,one"));
	}

	@Test
	public void comparisonsLeaveTheStackBeforeTheLogicThatJoinsThem() {
		// Each comparison's operands and operator come out before the && or || that joins two
		// comparisons; spaces and enclosing parentheses produce no token.
		assertEquals("rxlev_up_pc,40,>=,ms_power,30,<=,&&,", rpn("rxlev_up_pc>=40&&ms_power<=30"));
		assertEquals("a,1,=,b,2,!=,||,", rpn("a=1||b!=2"));
		assertEquals("MSG_TIME,sadfsfds,>=,MSG_TIME,-100,<=,&&,", rpn("(   MSG_TIME>=sadfsfds && MSG_TIME<=-100)"));
	}

	@Test
	public void minusAndShiftsKeepTheirSigns() {
		assertEquals("a,1,-,", rpn("a-1"));
		assertEquals("a,2,<<,", rpn("a<<2"));
	}

	/**
	 * The timeout fails the test if a bad expression makes the parser loop.
	 */
	@Test(timeout = 5000)
	public void misplacedOperandsAndOperatorsAreRefused() {
		assertEquals(null, rpn("a b"));
		assertEquals(null, rpn("a/2"));
		assertEquals(null, rpn("(>a)"));
		assertEquals(null, rpn("a>1&&!b"));
	}

	@Test
	public void unbalancedParenthesesAreRefused() {
		assertFalse(rpn("(a>1") != null);
		assertFalse(rpn("a>1)") != null);
	}
}
