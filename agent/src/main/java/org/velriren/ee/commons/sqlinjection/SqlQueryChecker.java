/*
 * Decides whether a tainted SQL query is an injection by matching each tainted character range
 * against the nodes of its parsed statement. check() gets a TaintedQuery, either the one cached by
 * OrderByChecker or a new analysis, and turns its parse errors into early verdicts. Otherwise it
 * walks the parse tree through the visitor methods: each finds its node's text in the re-rendered
 * query and, through markRanges, consumes the tainted ranges lying wholly inside it. A range cut
 * by a node boundary, or a tainted comparison in a WHERE clause, sets ATTACK, and ranges still
 * unmatched at the end decide the rest. Text searches start from the top of the pendingRanges
 * stack, so each push must be paired with a pop.
 */
package org.velriren.ee.commons.sqlinjection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import lib.net.sf.jsqlparser.expression.Alias;
import lib.net.sf.jsqlparser.expression.AllComparisonExpression;
import lib.net.sf.jsqlparser.expression.AnalyticExpression;
import lib.net.sf.jsqlparser.expression.AnyComparisonExpression;
import lib.net.sf.jsqlparser.expression.BinaryExpression;
import lib.net.sf.jsqlparser.expression.CaseExpression;
import lib.net.sf.jsqlparser.expression.CastExpression;
import lib.net.sf.jsqlparser.expression.CollateExpression;
import lib.net.sf.jsqlparser.expression.DateTimeLiteralExpression;
import lib.net.sf.jsqlparser.expression.DateValue;
import lib.net.sf.jsqlparser.expression.DoubleValue;
import lib.net.sf.jsqlparser.expression.Expression;
import lib.net.sf.jsqlparser.expression.ExpressionVisitor;
import lib.net.sf.jsqlparser.expression.ExtractExpression;
import lib.net.sf.jsqlparser.expression.Function;
import lib.net.sf.jsqlparser.expression.HexValue;
import lib.net.sf.jsqlparser.expression.IntervalExpression;
import lib.net.sf.jsqlparser.expression.JdbcNamedParameter;
import lib.net.sf.jsqlparser.expression.JdbcParameter;
import lib.net.sf.jsqlparser.expression.JsonExpression;
import lib.net.sf.jsqlparser.expression.KeepExpression;
import lib.net.sf.jsqlparser.expression.LongValue;
import lib.net.sf.jsqlparser.expression.MySQLGroupConcat;
import lib.net.sf.jsqlparser.expression.NextValExpression;
import lib.net.sf.jsqlparser.expression.NotExpression;
import lib.net.sf.jsqlparser.expression.NullValue;
import lib.net.sf.jsqlparser.expression.NumericBind;
import lib.net.sf.jsqlparser.expression.OracleHierarchicalExpression;
import lib.net.sf.jsqlparser.expression.OracleHint;
import lib.net.sf.jsqlparser.expression.Parenthesis;
import lib.net.sf.jsqlparser.expression.RowConstructor;
import lib.net.sf.jsqlparser.expression.SignedExpression;
import lib.net.sf.jsqlparser.expression.StringValue;
import lib.net.sf.jsqlparser.expression.TimeKeyExpression;
import lib.net.sf.jsqlparser.expression.TimeValue;
import lib.net.sf.jsqlparser.expression.TimestampValue;
import lib.net.sf.jsqlparser.expression.UserVariable;
import lib.net.sf.jsqlparser.expression.ValueListExpression;
import lib.net.sf.jsqlparser.expression.WhenClause;
import lib.net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import lib.net.sf.jsqlparser.expression.operators.arithmetic.BitwiseAnd;
import lib.net.sf.jsqlparser.expression.operators.arithmetic.BitwiseLeftShift;
import lib.net.sf.jsqlparser.expression.operators.arithmetic.BitwiseOr;
import lib.net.sf.jsqlparser.expression.operators.arithmetic.BitwiseRightShift;
import lib.net.sf.jsqlparser.expression.operators.arithmetic.BitwiseXor;
import lib.net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import lib.net.sf.jsqlparser.expression.operators.arithmetic.Division;
import lib.net.sf.jsqlparser.expression.operators.arithmetic.Modulo;
import lib.net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import lib.net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import lib.net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import lib.net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import lib.net.sf.jsqlparser.expression.operators.relational.Between;
import lib.net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import lib.net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import lib.net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import lib.net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import lib.net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import lib.net.sf.jsqlparser.expression.operators.relational.InExpression;
import lib.net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import lib.net.sf.jsqlparser.expression.operators.relational.ItemsListVisitor;
import lib.net.sf.jsqlparser.expression.operators.relational.JsonOperator;
import lib.net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import lib.net.sf.jsqlparser.expression.operators.relational.Matches;
import lib.net.sf.jsqlparser.expression.operators.relational.MinorThan;
import lib.net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import lib.net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import lib.net.sf.jsqlparser.expression.operators.relational.NamedExpressionList;
import lib.net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import lib.net.sf.jsqlparser.expression.operators.relational.RegExpMatchOperator;
import lib.net.sf.jsqlparser.expression.operators.relational.RegExpMySQLOperator;
import lib.net.sf.jsqlparser.expression.operators.relational.SimilarToExpression;
import lib.net.sf.jsqlparser.schema.Column;
import lib.net.sf.jsqlparser.schema.Table;
import lib.net.sf.jsqlparser.statement.Block;
import lib.net.sf.jsqlparser.statement.Commit;
import lib.net.sf.jsqlparser.statement.DescribeStatement;
import lib.net.sf.jsqlparser.statement.ExplainStatement;
import lib.net.sf.jsqlparser.statement.SetStatement;
import lib.net.sf.jsqlparser.statement.ShowColumnsStatement;
import lib.net.sf.jsqlparser.statement.ShowStatement;
import lib.net.sf.jsqlparser.statement.Statement;
import lib.net.sf.jsqlparser.statement.StatementVisitor;
import lib.net.sf.jsqlparser.statement.Statements;
import lib.net.sf.jsqlparser.statement.UseStatement;
import lib.net.sf.jsqlparser.statement.alter.Alter;
import lib.net.sf.jsqlparser.statement.comment.Comment;
import lib.net.sf.jsqlparser.statement.create.index.CreateIndex;
import lib.net.sf.jsqlparser.statement.create.table.CreateTable;
import lib.net.sf.jsqlparser.statement.create.view.AlterView;
import lib.net.sf.jsqlparser.statement.create.view.CreateView;
import lib.net.sf.jsqlparser.statement.delete.Delete;
import lib.net.sf.jsqlparser.statement.drop.Drop;
import lib.net.sf.jsqlparser.statement.execute.Execute;
import lib.net.sf.jsqlparser.statement.insert.Insert;
import lib.net.sf.jsqlparser.statement.merge.Merge;
import lib.net.sf.jsqlparser.statement.merge.MergeInsert;
import lib.net.sf.jsqlparser.statement.merge.MergeUpdate;
import lib.net.sf.jsqlparser.statement.replace.Replace;
import lib.net.sf.jsqlparser.statement.select.AllColumns;
import lib.net.sf.jsqlparser.statement.select.AllTableColumns;
import lib.net.sf.jsqlparser.statement.select.FromItemVisitor;
import lib.net.sf.jsqlparser.statement.select.GroupByElement;
import lib.net.sf.jsqlparser.statement.select.GroupByVisitor;
import lib.net.sf.jsqlparser.statement.select.Join;
import lib.net.sf.jsqlparser.statement.select.LateralSubSelect;
import lib.net.sf.jsqlparser.statement.select.OrderByElement;
import lib.net.sf.jsqlparser.statement.select.ParenthesisFromItem;
import lib.net.sf.jsqlparser.statement.select.Pivot;
import lib.net.sf.jsqlparser.statement.select.PivotVisitor;
import lib.net.sf.jsqlparser.statement.select.PivotXml;
import lib.net.sf.jsqlparser.statement.select.PlainSelect;
import lib.net.sf.jsqlparser.statement.select.Select;
import lib.net.sf.jsqlparser.statement.select.SelectBody;
import lib.net.sf.jsqlparser.statement.select.SelectExpressionItem;
import lib.net.sf.jsqlparser.statement.select.SelectItem;
import lib.net.sf.jsqlparser.statement.select.SelectItemVisitor;
import lib.net.sf.jsqlparser.statement.select.SelectVisitor;
import lib.net.sf.jsqlparser.statement.select.SetOperationList;
import lib.net.sf.jsqlparser.statement.select.SubJoin;
import lib.net.sf.jsqlparser.statement.select.SubSelect;
import lib.net.sf.jsqlparser.statement.select.TableFunction;
import lib.net.sf.jsqlparser.statement.select.ValuesList;
import lib.net.sf.jsqlparser.statement.select.WithItem;
import lib.net.sf.jsqlparser.statement.truncate.Truncate;
import lib.net.sf.jsqlparser.statement.update.Update;
import lib.net.sf.jsqlparser.statement.upsert.Upsert;
import lib.net.sf.jsqlparser.statement.values.ValuesStatement;
import lib.org.slf4j.Logger;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedInfo;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Analyzer for processed or suspicious SQL query. The analyzer tries to locate tainted ranges in the query string,
 * or detect that the query contains commented out attack parts.
 * 
 *
 */
public class SqlQueryChecker implements ExpressionVisitor, ItemsListVisitor, StatementVisitor,
        FromItemVisitor, GroupByVisitor, PivotVisitor, SelectItemVisitor, SelectVisitor {

	/**
	 * Logger supplied by the SQL injection vulnerability type; every trace, debug, warning and
	 * error below goes through it.
	 */
	private static final Logger LOGGER = VulnerabilityType.SQL_INJECTION.getLogger();
    
    /**
     * Matches a single whitespace character; isUnquoted uses find() on it, so one space anywhere
     * is enough.
     */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s");

    /**
     * check() returns OK, or SUSPICIOUS_ERROR for a MySQL-commented query, when no tainted range
     * is left and no attack was seen. ORDER_BY_ELEMENT is returned only while a non-identifier
     * range is still unmatched. Leftover ranges with no other finding give UNKNOWN, the initial
     * value of result.
     */
    public static enum Verdict {
		/**
         * Query is definitely OK
         */
		OK,
		/**
         * The query parsing has syntax errors, but no attack was detected.
         */
		UNKNOWN,
		/**
         * The input query parsing has syntax errors, but it may be a result of an error
         * caused by malicious modification.
         */
		SUSPICIOUS_ERROR,
        /**
         * The query parsing has no errors and contains a clear indication of an attack.
         */
		ATTACK,
		/**
		 * The query contains tainted input within the ORDER BY clause
		 */
		ORDER_BY_ELEMENT
	}

    /**
     * The statement's SQL text as produced by its toString; queryPart, locate and every indexOf
     * search read range offsets against this string.
     */
    private String query;
    
    private Statement statement;

    /**
     * Tainted ranges not yet matched to a node. markRanges removes each range it finds wholly
     * inside a node, and whatever is left after the traversal is judged at the end of check().
     */
    private List<Range> ranges;

    /**
     * Ranges removed from ranges, in the order they were matched; referencesTaintedInput reads the
     * last one to compare its text with a function name.
     */
    private final List<Range> consumedRanges = new ArrayList<Range>(1);

    /**
     * Offset of the current statement's text, set by locate; currentStart falls back to it when no
     * pending range is open.
     */
    private int position;

    /**
     * Stack of search windows. Only the start of the top entry is used to begin searches; entries
     * pushed by pushValue hold the text's start and its length, not its end offset.
     */
    private final List<Range> pendingRanges = new ArrayList<Range>();

    /**
     * Starts as UNKNOWN and is raised to ORDER_BY_ELEMENT or ATTACK during the traversal. check()
     * returns it unchanged if an exception escapes.
     */
    private Verdict result = Verdict.UNKNOWN;

    private final TaintedInfo<String> taintedInput;

    /**
     * Set by check(); package-visible, and also exposed through getAnalysis.
     */
    TaintedQuery analysis;

    /**
     * True while visitCondition is walking a WHERE-like condition; visitComparison only reports an
     * attack when it is set.
     */
    private boolean inWhereClause;

    /**
     * Used with matches(), so the whole range text must consist of letters, digits, underscores,
     * whitespace or dots; an empty string does not match because of the +.
     */
    private static final Pattern identifierPattern = Pattern.compile("[a-zA-Z\\d_\\s\\.]+$");

    /**
     * Create the sql query checker for the suspicious input query
     * 
     * @param taintedInput possibly tainted query or range
     */
    public SqlQueryChecker(TaintedInfo<String> taintedInput) {
        // Nothing is parsed here; all analysis starts in check().
        this.taintedInput = taintedInput;
    }

    /**
     * 
     * @return cache query analysis object
     */
    public TaintedQuery getAnalysis() {
		// Null until check() has run; afterwards it holds the cached or newly built analysis, even
		// when check() returned early.
		return analysis;
	}

    /**
     * Returns the query text covered by a range. The end is clamped to the query length so a range
     * that runs past the rendered text still yields a substring, e.g. range 5..40 on a
     * 30-character query gives characters 5..30.
     */
    private String queryPart(Range range) {
        if (range.getEnd() > query.length()) {
            LOGGER.error("Strange range:" + range + " for query" + query);
            return query.substring(range.getStart(), query.length());
        }
        return query.substring(range.getStart(), range.getEnd());
    }

    /**
     * Perform the check on the parse tree and locate all tainted ranges.
     * 
     * @return the verdict of the check
     */
    public Verdict check() {
        // Any exception from the traversal, including the RuntimeException thrown by locate, is
        // caught below and the verdict reached so far is returned.
        try {
            Verdict initial = Verdict.OK;
            // A query already analyzed by OrderByChecker is reused, so it is not parsed a second
            // time.
            analysis = OrderByChecker.cachedQuery();
            if (analysis == null) {
            	analysis=TaintedQuery.analyze(taintedInput);
            }
            // The tainted ranges could not be placed in the parsed query, so the only check left
            // is whether the input is cut by an SQL comment.
            if (analysis.containsErrors(TaintedQuery.QueryError.RANGE_NOT_FOUND)) {
            	//try to find possibly commented out parts of the query
              return checkComments(taintedInput);
            }
             // These error checks come before the traversal because a query that failed to parse
             // has no tree to walk.
             if (analysis.containsErrors(TaintedQuery.QueryError.DOUBLE_QUERY) ||
            		analysis.containsErrors(TaintedQuery.QueryError.UNPARSEABLE_ATTACK)) {
            	return Verdict.ATTACK; 
            } else if (analysis.containsErrors(TaintedQuery.QueryError.ERROR_ON_TAINTED)) {
            	return Verdict.SUSPICIOUS_ERROR;
            }
            // A MySQL-commented query is still walked, but a clean walk then yields
            // SUSPICIOUS_ERROR instead of OK; any other error stops with UNKNOWN.
            if (analysis.containsErrors(TaintedQuery.QueryError.MYSQL_COMMENTED_QUERY)) {
            	initial = Verdict.SUSPICIOUS_ERROR;
            } else if (analysis.containsErrors()) {
            	return Verdict.UNKNOWN;
            }
            // query must be the rendered statement because every node's toString is searched for
            // in it; searching the raw input would miss nodes whose rendering differs.
            query = analysis.statement.toString();
            statement = analysis.statement;
            ranges = analysis.getRanges();
            // The traversal consumes matched ranges from ranges and may set result.
            statement.accept(this);
            if (!ranges.isEmpty()) {
            	for (Iterator<Range> iterator = ranges.iterator(); iterator.hasNext();) {
                    Range range = iterator.next();
                    // Once ATTACK is set nothing is dropped or logged. Otherwise a leftover made
                    // only of identifier characters, such as "name" or "t.col", is removed, so it
                    // does not prevent an OK verdict.
                    if (result!=Verdict.ATTACK && identifierPattern.matcher(queryPart(range)).matches()) { 
                    	//ranges made only of identifier characters are not reported
                    	iterator.remove();
                    } else if (result!=Verdict.ATTACK) {
                        LOGGER.debug("Not found:"+range+" query part:"+queryPart(range));
                    }
            	}
            }
            // Example: result ORDER_BY_ELEMENT with its range "a desc" removed above gives initial
            // (OK); if a leftover like "1,2" stays, ORDER_BY_ELEMENT is returned.
            return ranges.isEmpty()&&result!=Verdict.ATTACK ? initial : result;
        } catch (Exception e) {
            // result is returned as it stood when the exception was thrown, so a partial walk that
            // already set ATTACK still reports it.
            LOGGER.info("Exception iterating on query:"+taintedInput,e);
            return result;
        }
    }

    /**
     * Cuts the tainted ranges at the earliest SQL comment start and reparses the query with the
     * shortened ranges; a query that parses cleanly without the commented tail counts as ATTACK.
     */
    private Verdict checkComments(TaintedInfo<String> info) {
    	// obtained holds one string per tainted range, in the same order as info.getRanges(), so
    	// index i refers to the same range in both lists.
    	List<String> obtained = TaintedUtils.obtainRanges(info,true,info.getRanges());
    	int index = Integer.MAX_VALUE;
    	List<Range> split = null;
    	for (int i=0;i<obtained.size();i++) {
    		String part = obtained.get(i);
    		int c1 = part.indexOf("--");
    		int c2 = part.indexOf("/*");
    		// cstart is an offset inside the tainted part; index is the earliest comment start in
    		// the query.
    		int cstart = c1!=-1 ? c1 :c2;
    		if (cstart!=-1) {
    			// Example: a tainted range starting at 40 whose text has "--" at offset 6 gives
    			// commentAt 46.
    			int commentAt = info.getRanges().get(i).getStart()+cstart;
    			index = Math.min(commentAt, index);
    			// The split list is rebuilt from fresh copies of all ranges whenever this part
    			// holds the earliest comment so far. Only that one range is ever shortened.
    			if (split==null||commentAt==index) {
    				// A comment may also be opened and closed inside the input,
    				// e.g. "where 1=1/**/and ...", so only the earliest comment
    				// position is used.
    				split = new ArrayList<Range>();
    				for (Range range : info.getRanges()) {
						split.add(new Range(range.getStart(),range.getEnd()));
					}
    				Range commented = split.get(i);
    				// The range is shortened to end just before the comment: a range 40..55 (text
    				// length 15) with the comment at offset 6 becomes 40..46.
    				commented.setEnd(commented.getEnd()-part.length()+cstart);
    			
    			}
    		}
    	}
    	if (split!=null) {
    		for (Iterator<Range> iterator = split.iterator(); iterator.hasNext();) {
    			Range range = iterator.next();
    			// Ranges starting after the earliest comment are dropped; the range that contains
    			// the comment starts at or before it, so it is kept in its shortened form.
    			if (range.getStart()>index) {
    				/*
    				 * Split is after the earliest comment start,
    				 * so we remove it.
    				 */
    				iterator.remove();
    			}
    		}
    		// The -1 is passed through unchanged to analyzeRange.
    		TaintedQuery q = TaintedQuery.analyzeRange(info, split,-1);
    		if (!q.containsErrors()) {
    			return Verdict.ATTACK; //the ranges cut at the comment are correctly parseable as query
    		}
    	}
    	return Verdict.UNKNOWN; //no comment, or it is not correctly parseable
    }
    
    /**
     * Sets position to the first occurrence of the statement's text in query, which becomes the
     * search start while no pending range is open. An unmatched text throws, which check()
     * catches.
     */
    private void locate(Object value) {
        position = query.indexOf(value.toString());
        if (position == -1) {
            throw new RuntimeException("Invalid value:" + value + " in query:" + query);
        }
    }

    /**
     * Searching from the larger of the open window's start and from keeps a node from matching
     * identical text earlier in the query; from -1 means the window start alone.
     */
    private int indexFrom(String value, int from) {
        int start = Math.max(currentStart(),from);
        return query.indexOf(value, start);
    }

    /**
     * Start of the innermost open window, or the statement offset when the stack is empty.
     */
    private int currentStart() {
        if (!pendingRanges.isEmpty()) {
            return pendingRanges.get(pendingRanges.size() - 1).getStart();
        } else {
            return position;
        }
    }

    /**
     * Returns the second field of the top entry, which for entries pushed by pushValue is a
     * length, or the query length when the stack is empty.
     */
    private int currentEnd() {
        if (!pendingRanges.isEmpty()) {
            return pendingRanges.get(pendingRanges.size() - 1).getEnd();
        } else {
            return query.length();
        }
    }

    /**
     * Finds the ORDER BY clause within the value's text and opens a search window there, so
     * order-by elements are not matched against identical text earlier in the query. Returns true
     * only if a window was pushed, and the caller must then pop it.
     */
    private boolean matchesOrderBy(Object value, List<OrderByElement> orderBy) {
    	if (!orderBy.isEmpty()) {
			String part = value.toString();
			// Searching from the end picks the outermost clause first, e.g. in "SELECT a FROM t
			// ORDER BY a" it finds offset 16 and checks that "a" occurs at or after it.
			int index = part.lastIndexOf("ORDER BY");
			while (index != -1) {
				boolean all = true;
				for (int i=0;i<orderBy.size();i++) {
					if (part.indexOf(orderBy.get(i).toString(),index)==-1) {
						all = false;
						break;
					}
				}
				if (all) {
					break;
				}
				// If an element is missing after this occurrence, an earlier ORDER BY is tried; at
				// offset 0 lastIndexOf(..., -1) returns -1 and ends the loop.
				index = part.lastIndexOf("ORDER BY", index - 1); //maybe the query contains more than one occurrence
			}
			if (index != -1) {
				// The offset found is relative to the value's text, so the current window start is
				// added to turn it into an offset in query; this assumes the value's text begins
				// at that start.
				pushRange(index+currentStart(), part.length());
				return true;
			}
		}
		return false;
	}
    // Locates the value in the query and consumes the tainted ranges inside it; a range split by the value marks an attack
    private void markRanges(Object value) {
    	if (value == null) {
    		return;
    	}
        String stringValue = value.toString();
        // The search starts at the current window start; endIndex is only meaningful when the
        // value was found.
        int index = indexFrom(stringValue,-1);
        int endIndex = index+stringValue.length();
        if (index != -1) {
            for (Iterator<Range> iterator = ranges.iterator(); iterator.hasNext();) {
                Range range = iterator.next();
                // Handles ranges that start inside the value or enclose it on both sides.
                if (range.getStart() >= index && range.getStart() < endIndex ||
                	range.getStart() < index && range.getEnd()>endIndex) 
                {
                    // Example: the value "'abc'" at 10..15 and a tainted range 11..14 lie wholly
                    // inside, so the range is consumed. A range 12..18 runs past the value and is
                    // a split.
                    if (range.getEnd() <= endIndex) {
                    	if (LOGGER.isTraceEnabled()) {
                    		LOGGER.trace("Range:"+range+" = "+queryPart(range)+" found in:"+value.getClass());
                    	}
                        consumedRanges.add(range);
                    	iterator.remove();
                    } else if (result!=Verdict.ATTACK && value instanceof OrderByElement) {
                    	result = Verdict.ORDER_BY_ELEMENT;
                    } else {
                    	result = Verdict.ATTACK;
                    	LOGGER.trace("Splitted range:"+range+" query part:"+queryPart(range));
                    }
                } else if (range.getEnd()>index && range.getEnd()<=endIndex && 
	            	!(value instanceof OrderByElement)) {
	            	result = Verdict.ATTACK;;
                	LOGGER.trace("Splitted range:"+range+" query part:"+queryPart(range));
	            }
            }
        } else {
        	LOGGER.warn("Cannot find value:"+value);
        }
    }

    /**
     * The whole select is located first so its body's searches start at the select's own text.
     */
    @Override
    public void visit(Select select) {
    	if (select != null) {
	    	locate(select);
	        visitBody(select.getSelectBody());
    	}
    }

    /**
     * Each part is searched from the statement start, so a part whose text also occurs earlier in
     * the statement can match at the earlier place.
     */
    @Override
    public void visit(Delete delete) {
        locate(delete);
        visitJoins(delete.getJoins());
        markRanges(delete.getLimit());
        visitOrderBy(delete,delete.getOrderByElements());
        visitCondition(delete.getWhere());
        markRanges(delete.getTable());
        markList(delete.getTables());
    }

    private void visitJoins(List<Join> joins) {
		if (joins != null) {
            for (Join join : joins) {
                visitJoin(join);
            }
        }
	}

	/**
	 * The right item is dispatched to the matching from-item visitor, e.g. visit(Table) or
	 * visit(SubSelect).
	 */
	private void visitJoin(Join join) {
		if (join != null) {
            visitExpression(join.getOnExpression());
            join.getRightItem().accept(this);
            visitColumns(join.getUsingColumns());
        }
	}

	/**
	 * Parenthesized element expressions are walked inside first so a split within them can be
	 * found. The whole element is then marked only if no ATTACK was found, since markRanges could
	 * otherwise lower the outcome for it.
	 */
	private void visitOrderBy(Object value, List<OrderByElement> orderBy) {
		if (orderBy != null) {
        	boolean pushed = matchesOrderBy(value,orderBy);
            for (OrderByElement orderByElement : orderBy) {
            	if (orderByElement.getExpression() instanceof Parenthesis) {
            		orderByElement.getExpression().accept(this);
            		if (result != Verdict.ATTACK) {
            			markRanges(orderByElement);
            		}
            	} else {
            		markRanges(orderByElement);	
            	}
            }
            if (pushed) {
            	popRange();
            }
        }
	}

	private void markList(List<?> list) {
        if (list != null) {
            for (Object object : list) {
                markRanges(object);
            }
        }
    }

	//each following expression is searched after the end of the previous one
	private void visitExpressions(List<? extends Expression> expressionList) {
		// Example: in "VALUES (1, 1)" the first 1 is found at offset 20 with length 1, so a window
		// starting at 21 is pushed and the second 1 is searched from there, not matched again at
		// 20. Each new window replaces the previous one, and the last is popped after the loop.
		if (expressionList != null) {
			int lastIndex = currentEnd();
			Range currentRange = null;
			for (Expression expression : expressionList) {
				Range range = visitExpression(expression);
				if (range == null) {
					continue;
				}
				if (currentRange != null) {
					popRange();
				}
				// start + length is the offset just past the expression that was just visited.
				pushRange(range.getStart()+range.getEnd(),lastIndex);
				currentRange = range;
			}
			if (currentRange != null) {
				popRange();
			}
		}
	}
    
	private Range visitExpression(Expression expression) {
		return visitExpressionAt(expression, -1);
	}

	/**
	 * The node's text is pushed as a window while its children are visited, so their searches
	 * start at the node's own text; the popped entry (start, length) is returned to the caller.
	 */
	private Range visitExpressionAt(Expression expression,int position) {
		if (expression != null) {
        	pushValue(expression,position);
            expression.accept(this);
            return popRange();
        }
		return null;
	}

	/**
	 * Finds the value's text from the current window start, or from position when larger, and
	 * pushes it as (start, length). Text that is not found pushes a start of -1.
	 */
	private void pushValue(Object value,int position) {
		String part = value.toString();
		pushRange(indexFrom(part,position),part.length());
	}

	private void pushRange(int start,int end) {
		pendingRanges.add(new Range(start,end));
	}
	
	/**
	 * Callers keep pushes and pops in pairs; an extra pop on an empty stack throws, which check()
	 * turns into its current verdict.
	 */
	private Range popRange() {
		return pendingRanges.remove(pendingRanges.size()-1);
	}

    @Override
    public void visit(Update update) {
        locate(update);
        markList(update.getTables());
        visitColumns(update.getColumns());
        visitExpressions(update.getExpressions());
        if (update.getFromItem() != null) {
        	update.getFromItem().accept(this);
        }
        visitJoins(update.getJoins());
        markRanges(update.getLimit());
        visitOrderBy(update,update.getOrderByElements());
        visitReturning(update.getReturningExpressionList());
        // With RETURNING *, the "*" is searched as plain text from the current start.
        if (update.isReturningAllColumns()) {
        	markRanges("*");
        }
        // The WHERE condition is walked through visitCondition so that comparisons inside it may
        // set ATTACK.
        visitCondition(update.getWhere());
        visit(update.getSelect());
    }

    /**
     * Columns, rows and returning items are each searched from the statement start; visit(Select)
     * ignores a null select.
     */
    @Override
    public void visit(Insert insert) {
        locate(insert);
        markRanges(insert.getTable());
        visitColumns(insert.getColumns());
        visitColumns(insert.getDuplicateUpdateColumns());
        if (insert.getItemsList() != null) {
        	insert.getItemsList().accept(this);
        }
        visitExpressions(insert.getDuplicateUpdateExpressionList());
        visitReturning(insert.getReturningExpressionList());
    	if (insert.isReturningAllColumns()) {
        	markRanges("*");
        }
        visit(insert.getSelect());
    }

    private void visitReturning(List<SelectExpressionItem> expressionItems) {
		if (expressionItems != null) {
            for (SelectExpressionItem item : expressionItems) {
                item.accept(this);
            }
        }
	}

	/**
	 * The items list is dispatched to the matching list visitor, such as visit(ExpressionList) or
	 * visit(MultiExpressionList).
	 */
	@Override
	public void visit(Replace replace) {
        locate(replace);
        markRanges(replace.getTable());
        visitColumns(replace.getColumns());
        visitExpressions(replace.getExpressions());
        if (replace.getItemsList() != null) {
        	replace.getItemsList().accept(this);
        }
        
    }

    @Override
    public void visit(Drop drop) {
        locate(drop);
        markRanges(drop.getName());
    }

    @Override
    public void visit(Truncate truncate) {
        locate(truncate);
        markRanges(truncate.getTable());
    }

    @Override
    public void visit(CreateIndex createIndex) {
        locate(createIndex);
        markRanges(createIndex.getTable());
    }

    @Override
    public void visit(CreateTable createTable) {
        locate(createTable);
        markRanges(createTable.getTable());
        if (createTable.getSelect() != null) {
        	createTable.getSelect().accept(this);
        }
    }
    
    @Override
	public void visit(CreateView create) {
    	locate(create);
    	markRanges(create.getView());
		if (create.getSelect() != null) {
			create.getSelect().accept(this);
		}
	}

    @Override
	public void visit(AlterView alterView) {
		locate(alterView);
		markRanges(alterView.getView());
		visitBody(alterView.getSelectBody());
	}

    /**
     * Dispatches to visit(PlainSelect), visit(SetOperationList) or visit(WithItem) according to
     * the body type.
     */
    private void visitBody(SelectBody body) {
		if  (body != null) {
			body.accept(this);
		}
	}

    @Override
    public void visit(Alter alter) {
        locate(alter);
        markRanges(alter.getTable());
    }

    /**
     * Each statement locates itself, so position moves to each statement's text in turn.
     */
    @Override
    public void visit(Statements stmts) {
    	if (stmts != null) {
	        for (Statement statement : stmts.getStatements()) {
	            statement.accept(this);
	        }
    	}
    }

    /**
     * visit(ExpressionList) accepts a null list, so an EXECUTE without arguments only locates the
     * statement.
     */
    @Override
    public void visit(Execute execute) {
        locate(execute);
        visit(execute.getExprList());
    }

    @Override
    public void visit(SetStatement set) {
    	locate(set);
        visitExpression(set.getExpression());
    }

    /**
     * The merge condition is walked with visitExpression, not visitCondition, so comparisons in ON
     * do not set ATTACK.
     */
    @Override
	public void visit(Merge merge) {
        locate(merge);
        markRanges(merge.getTable());
        markRanges(merge.getUsingTable());
        visitExpression(merge.getOnCondition());
        visitAlias(merge.getUsingAlias());
        MergeInsert insert = merge.getMergeInsert();
        if (insert != null) {
        	visitExpressions(insert.getValues());
        	visitColumns(insert.getColumns());
        }
        MergeUpdate update = merge.getMergeUpdate();
        if (update != null) {
        	visitExpressions(update.getValues());
        	visitColumns(update.getColumns());
	        visitCondition(update.getWhereCondition());
	        visitCondition(update.getDeleteWhereCondition());
	        visitExpressions(update.getValues());
        }
        visit(merge.getUsingSelect());
	}

	@Override
	public void visit(PlainSelect plainSelect) {
		// The select's text is pushed as a window so every part of it is searched from the start
		// of this select, which for a nested select is inside the outer query; it is popped at the
		// end of the method.
		pushValue(plainSelect,-1);
        visitSelectItems(plainSelect.getSelectItems());
        if (plainSelect.getGroupBy() != null) {
        	 plainSelect.getGroupBy().accept(this);
        }
        visitJoins(plainSelect.getJoins());
        if (plainSelect.getFromItem() != null) {
        	plainSelect.getFromItem().accept(this);
        }
        visitCondition(plainSelect.getWhere());
        markRanges(plainSelect.getLimit());
        visitExpression(plainSelect.getHaving());
        markRanges(plainSelect.getOffset());
        visitOrderBy(plainSelect,plainSelect.getOrderByElements());
        markRanges(plainSelect.getFetch());
        popRange();
    }

	/**
	 * Comparisons under this call may set ATTACK through visitComparison.
	 */
	private void visitCondition(Expression expression) {
		// The flag is saved and restored, so a nested condition leaves it set for the rest of the
		// outer one.
		boolean outer = inWhereClause;
		inWhereClause = true;
		visitExpression(expression);
		inWhereClause = outer;
	}

    private void visitSelectItems(List<SelectItem> selectItems) {
		if (selectItems != null) {
			for (SelectItem item : selectItems) {
				item.accept(this);
			}
		}
	}

	/**
	 * The ORDER BY, LIMIT, OFFSET and FETCH of the whole union are marked before its member
	 * selects are walked.
	 */
	@Override
	public void visit(SetOperationList list) {
		visitOrderBy(list,list.getOrderByElements());
		markRanges(list.getLimit());
		markRanges(list.getOffset());
		markRanges(list.getFetch());
		List<SelectBody> selects = list.getSelects();
		if (selects != null) {
			for  (SelectBody body : selects) {
				body.accept(this);
			}
		}

    }

	/**
	 * Only the body and the column list of the WITH item are walked.
	 */
	@Override
	public void visit(WithItem withItem) {
		visitBody(withItem.getSelectBody());
		visitSelectItems(withItem.getWithItemList());
	}

	private void visitColumns(List<Column> columns) {
		if (columns != null) {
            for (Column column : columns) {
               visit(column);
            }
        }
	}
	
	@Override
	public void visit(Column tableColumn) {
        markRanges(tableColumn);
    }

    /**
     * The subquery's text becomes the search window so its nodes are not matched against the outer
     * query's text.
     */
    @Override
    public void visit(SubSelect subSelect) {
    	if (subSelect != null) {
    		pushValue(subSelect,-1);
    		visitBody(subSelect.getSelectBody());
    		popRange();
    	}
    }

    @Override
    public void visit(NullValue nullValue) {
        markRanges(nullValue);
    }

    @Override
    public void visit(Function function) {
        markRanges(function);
    }

    @Override
    public void visit(SignedExpression signedExpression) {
        markRanges(signedExpression);
    }

    @Override
    public void visit(JdbcParameter jdbcParameter) {
        markRanges(jdbcParameter);
    }
    @Override
    public void visit(JdbcNamedParameter jdbcNamedParameter) {
        markRanges(jdbcNamedParameter);
    }

    @Override
    public void visit(DoubleValue doubleValue) {
        markRanges(doubleValue);
    }

    @Override
    public void visit(LongValue longValue) {
        markRanges(longValue);
    }

    @Override
    public void visit(HexValue hexValue) {
        markRanges(hexValue);
    }

    @Override
    public void visit(DateValue dateValue) {
        markRanges(dateValue);
    }

    @Override
    public void visit(TimeValue timeValue) {
        markRanges(timeValue);
    }

    @Override
    public void visit(TimestampValue timestampValue) {
        markRanges(timestampValue);
    }

    /**
     * The parenthesis itself is not searched; only its inner expression is dispatched.
     */
    @Override
    public void visit(Parenthesis parenthesis) {
        parenthesis.getExpression().accept(this);
    }

    @Override
    public void visit(StringValue stringValue) {
        markRanges(stringValue);
    }

    @Override
    public void visit(Addition addition) {
        visitBinary(addition);
    }

    @Override
    public void visit(Division division) {
    	visitBinary(division);
    }

    @Override
    public void visit(Multiplication multiplication) {
    	visitBinary(multiplication);
    }

    @Override
    public void visit(Subtraction subtraction) {
    	visitBinary(subtraction);
    }

    /**
     * The right side is searched from the end of the left side's text, e.g. in "a = a" with the
     * left a at 30, the right a is searched from 31. A null left side makes range null.
     */
    public void visitBinary(BinaryExpression expression) {
        Range range = visitExpression(expression.getLeftExpression());
       	visitExpressionAt(expression.getRightExpression(),range.getStart()+range.getEnd());
    }

    @Override
    public void visit(AndExpression andExpression) {
        visitBinary(andExpression);
    }

    @Override
    public void visit(OrExpression orExpression) {
        visitBinary(orExpression);
    }

    /**
     * The whole BETWEEN text is marked as one unit, so a tainted range inside it is consumed
     * without looking at the bounds separately.
     */
    @Override
    public void visit(Between between) {
        markRanges(between);
    }

    /**
     * Counts consumed ranges before and after walking both sides. When at least one range was
     * consumed inside a WHERE comparison whose right side may come from tainted input, the verdict
     * is ATTACK.
     */
    private void visitComparison(BinaryExpression expression) {
    	int size = ranges.size();
    	visitBinary(expression);
	    int afterSize = ranges.size();
	    /*
	     *  A comparison within WHERE clause is potentially
	     *  attack it executes only if there is at least one tainted range within
	     */
	    if (inWhereClause && afterSize<size && referencesTaintedInput(expression.getRightExpression()) ) {
			result = Verdict.ATTACK;
		}
		
	}
    
    @Override
    public void visit(EqualsTo equalsTo) {
    	visitComparison(equalsTo);
    }

    /**
     * Checks whether the right side of a comparison may come from tainted input.
     */
	private boolean referencesTaintedInput(Expression expression) {
		// Because visitComparison only calls this after a range was consumed, consumedRanges is
		// not empty when the Function branch reads its last entry.
		if (expression instanceof UserVariable) {
    		return true; //potentially tainted, e.g. mysql variables
    	} else if (expression instanceof Column) {
    		return isUnquoted(expression.toString()); //escaped JSON strings
    	} else if (expression instanceof Function) {
    		// The last consumed range is the one matched most recently during this comparison; if
    		// its text contains the function's name, the function call itself came from the
    		// tainted input.
    		if (queryPart(consumedRanges.get(consumedRanges.size()-1)).contains(((Function)expression).getName())) {
    			//tainted function matches the analyzed one
    			return true;
    		}
    		ExpressionList parameters = ((Function)expression).getParameters();
    		if (parameters!=null) {
    			for (Expression parameter : parameters.getExpressions()) {
    				if (referencesTaintedInput(parameter)) {
    					return true;
    				}
    			}
    		}
    	}
		return false;
	}

	/**
	 * Treats a column text as a quoted string only when it is longer than two characters, starts
	 * and ends with a double quote and has no whitespace: "\"abc\"" returns false, while "\"a b\""
	 * and "abc" return true.
	 */
	private boolean isUnquoted(String value) {
		return value.length()<=2
				|| value.charAt(0)!='"'
				|| value.charAt(value.length()-1)!='"'
				|| WHITESPACE_PATTERN.matcher(value).find(); //not a JSON string
	}

	@Override
	public void visit(GreaterThan greaterThan) {
    	visitComparison(greaterThan);
    }

    @Override
    public void visit(GreaterThanEquals greaterThanEquals) {
    	visitComparison(greaterThanEquals);
    }

    /**
     * The IN expression is marked as one unit, so its list items are not checked individually.
     */
    @Override
    public void visit(InExpression inExpression) {
    	markRanges(inExpression);
    }

    @Override
    public void visit(IsNullExpression isNullExpression) {
    	markRanges(isNullExpression);
    }

    @Override
    public void visit(LikeExpression likeExpression) {
    	visitBinary(likeExpression);
    }

    @Override
    public void visit(MinorThan minorThan) {
    	visitComparison(minorThan);
    }

    @Override
    public void visit(MinorThanEquals minorThanEquals) {
    	visitComparison(minorThanEquals);
    }

    @Override
    public void visit(NotEqualsTo notEqualsTo) {
    	visitComparison(notEqualsTo);
    }

    /**
     * The else and switch expressions and each WHEN clause are marked as whole units; the CASE
     * text itself is never searched.
     */
    @Override
    public void visit(CaseExpression caseExpression) {
    	markRanges(caseExpression.getElseExpression());
    	markRanges(caseExpression.getSwitchExpression());
    	List<WhenClause> whenClauses = caseExpression.getWhenClauses();
    	if (whenClauses != null) {
    		for (WhenClause clause : whenClauses) {
    			markRanges(clause);
    		}
    	}

    }

	@Override
	public void visit(WhenClause whenClause) {
    	markRanges(whenClause);
    }

    @Override
    public void visit(ExistsExpression existsExpression) {
    	markRanges(existsExpression);
    }

    /**
     * Only the subquery of an ALL comparison is walked; visit(SubSelect) ignores null.
     */
    @Override
    public void visit(AllComparisonExpression allComparisonExpression) {
    	visit(allComparisonExpression.getSubSelect());
    }

	@Override
	public void visit(AnyComparisonExpression anyComparisonExpression) {
		visit(anyComparisonExpression.getSubSelect());
    }

    @Override
    public void visit(Concat concat) {
    	visitBinary(concat);
    }

    @Override
    public void visit(Matches matches) {
    	visitBinary(matches);
    }

    @Override
    public void visit(BitwiseAnd bitwiseAnd) {
    	visitBinary(bitwiseAnd);
    }

    @Override
    public void visit(BitwiseOr bitwiseOr) {
    	visitBinary(bitwiseOr);
    }

    @Override
    public void visit(BitwiseXor bitwiseXor) {
    	visitBinary(bitwiseXor);
    }

    @Override
    public void visit(CastExpression cast) {
    	markRanges(cast);
    }

    @Override
    public void visit(Modulo modulo) {
    	visitBinary(modulo);
    }

    /**
     * Each analytic part is walked in its own window; the ORDER BY inside the window clause is
     * handled like any other, through visitOrderBy.
     */
    @Override
    public void visit(AnalyticExpression aexpr) {
        visitExpression(aexpr.getDefaultValue());
        visitExpression(aexpr.getExpression());
        visitExpression(aexpr.getOffset());
        visitExpression(aexpr.getKeep());
        ExpressionList partitionBy = aexpr.getPartitionExpressionList();
        if (partitionBy != null) {
        	partitionBy.accept(this);
        }
        visitOrderBy(aexpr,aexpr.getOrderByElements());
    }

    @Override
    public void visit(ExtractExpression eexpr) {
    	visitExpression(eexpr.getExpression());
    }

    @Override
    public void visit(IntervalExpression iexpr) {
    	markRanges(iexpr);
    }

    @Override
    public void visit(OracleHierarchicalExpression oexpr) {
    	markRanges(oexpr);
    }

	@Override
	public void visit(RegExpMatchOperator rexpr) {
		visitBinary(rexpr);
	}

	@Override
	public void visit(JsonExpression jsonExpr) {
		markRanges(jsonExpr);
	}

	@Override
	public void visit(RegExpMySQLOperator rexpr) {
		visitBinary(rexpr);
	}

	@Override
	public void visit(UserVariable var) {
        markRanges(var);
    }

    @Override
    public void visit(NumericBind bind) {
        markRanges(bind);
    }

    @Override
    public void visit(KeepExpression aexpr) {
    	markRanges(aexpr);
    }

    @Override
    public void visit(MySQLGroupConcat groupConcat) {
    	markRanges(groupConcat);
    }

    @Override
	public void visit(RowConstructor rowConstructor) {
		markRanges(rowConstructor);
	}

	@Override
	public void visit(OracleHint hint) {
    	markRanges(hint);
    }

    @Override
    public void visit(TimeKeyExpression timeKeyExpr) {
        markRanges(timeKeyExpr);
    }

    @Override
    public void visit(DateTimeLiteralExpression literal) {
        markRanges(literal);
    }

	@Override
	public void visit(Table tableName) {
        markRanges(tableName);
    }
	/**
	 * The left item is dispatched and then every join is walked like the joins of a select.
	 */
	@Override
	public void visit(SubJoin subjoin) {
		if (subjoin.getLeft() != null) {
			subjoin.getLeft().accept(this);
		}
		for (Join join : subjoin.getJoinList()) {
			visitJoin(join);
		}
	}
	@Override
	public void visit(LateralSubSelect lateralSubSelect) {
		visit(lateralSubSelect.getSubSelect());
		visitAlias(lateralSubSelect.getAlias());
		if (lateralSubSelect.getPivot() != null) {
			lateralSubSelect.getPivot().accept(this);
		}
	}

	/**
	 * markRanges ignores a null alias, so callers need not check for one.
	 */
	private void visitAlias(Alias alias) {
		markRanges(alias);
	}

	/**
	 * visit(Pivot) ignores a null pivot.
	 */
	@Override
	public void visit(ValuesList valuesList) {
		visitAlias(valuesList.getAlias());
		visit(valuesList.getPivot());
		MultiExpressionList expressionList = valuesList.getMultiExpressionList();
		if (expressionList != null) {
			expressionList.accept(this);
		}
	}

	@Override
	public void visit(TableFunction tableFunction) {
		visitAlias(tableFunction.getAlias());
		visit(tableFunction.getPivot());
	}

	@Override
	public void visit(ExpressionList expressionList) {
		if (expressionList != null) {
			visitExpressions(expressionList.getExpressions());
		}
	}

	/**
	 * The whole multi-row list is pushed as the search window so each row is searched inside it,
	 * and each row's expressions are searched one after another.
	 */
	@Override
	public void visit(MultiExpressionList multiExprList) {
		pushValue(multiExprList,-1);
		List<ExpressionList> exprList = multiExprList.getExprList();
		if (exprList != null) {
			for (ExpressionList list : exprList) {
				visit(list);
			}
		}
		popRange();
	}

	@Override
	public void visit(AllColumns allColumns) {
		markRanges(allColumns);
	}

	@Override
	public void visit(AllTableColumns allTableColumns) {
		markRanges(allTableColumns);
	}

	@Override
	public void visit(SelectExpressionItem selectExpressionItem) {
		visitExpression(selectExpressionItem.getExpression());
	}

	/**
	 * Only the inner from item is dispatched; the parentheses are not searched.
	 */
	@Override
	public void visit(ParenthesisFromItem parenthesisFromItem) {
		parenthesisFromItem.getFromItem().accept(this);
	}

	@Override
	public void visit(BitwiseRightShift aThis) {
		visitBinary(aThis);
	}

	@Override
	public void visit(BitwiseLeftShift aThis) {
		visitBinary(aThis);
	}

	@Override
	public void visit(JsonOperator binaryExpression) {
		visitBinary(binaryExpression);
	}

	/**
	 * An expression list of values is walked through visit(ExpressionList), so its items are
	 * searched one after another.
	 */
	@Override
	public void visit(ValueListExpression valueList) {
	    if (valueList.getExpressionList() != null) {
	        valueList.getExpressionList().accept(this);
	    }
	}

	/**
	 * The NOT itself is not searched; only the negated expression is dispatched.
	 */
	@Override
	public void visit(NotExpression notExpression) {
	    if (notExpression.getExpression() != null) {
	        notExpression.getExpression().accept(this);
	    }
	}

    @Override
    public void visit(Comment comment) {
        markRanges(comment);
    }

    @Override
	public void visit(ValuesStatement values) {
		locate(values);
		visitExpressions(values.getExpressions());
	}

	/**
	 * The statement is located first so the search for its whole text starts at its own position.
	 */
	@Override
	public void visit(DescribeStatement describe) {
		locate(describe);
		markRanges(describe);
	}

	/**
	 * The explained statement is dispatched and locates itself.
	 */
	@Override
	public void visit(ExplainStatement explain) {
		if (explain.getStatement() != null) {
			explain.getStatement().accept(this);
		}
	}

	@Override
	public void visit(ShowStatement show) {
		markRanges(show);
	}

	/**
	 * Only the alias and the FOR columns of a pivot are searched.
	 */
	@Override
	public void visit(Pivot pivot) {
		if (pivot != null) {
			visitAlias(pivot.getAlias());
			visitColumns(pivot.getForColumns());
		}
	}

	/**
	 * Nothing is consumed here, so any tainted range inside an XML pivot is left for the final
	 * pass in check().
	 */
	@Override
	public void visit(PivotXml pivot) {
		// no action
	}

	/**
	 * Plain group-by expressions are searched one after another; each grouping set is dispatched
	 * as an expression or an expression list.
	 */
	@Override
	public void visit(GroupByElement groupBy) {
		visitExpressions(groupBy.getGroupByExpressions());
		for (Object obj : groupBy.getGroupingSets()) {
			if (obj instanceof Expression) {
				((Expression) obj).accept(this);
			} else if (obj instanceof ExpressionList) {
				((ExpressionList)obj).accept(this);
			}
		}
	}

	@Override
	public void visit(NamedExpressionList namedExpressionList) {
		visitExpressions(namedExpressionList.getExpressions());
	}

	@Override
	public void visit(NextValExpression aThis) {
		markRanges(aThis);
	}

	@Override
	public void visit(CollateExpression aThis) {
		visitExpression(aThis.getLeftExpression());
	}

	@Override
	public void visit(SimilarToExpression aThis) {
		visitBinary(aThis);
	}

	/**
	 * The block is located first, then each of its statements locates itself in turn.
	 */
	@Override
	public void visit(Block aThis) {
		locate(aThis);
		visit(aThis.getStatements());
	}

	/**
	 * Nothing is consumed here, so any tainted range in a USE statement is left for the final pass
	 * in check().
	 */
	@Override
	public void visit(UseStatement aThis) {
		// no action
	}

	@Override
	public void visit(Commit commit) {
		markRanges(commit);		
	}

	@Override
	public void visit(ShowColumnsStatement set) {
		markRanges(set);
	}

	/**
	 * Nothing is consumed here, so any tainted range in an UPSERT is left for the final pass in
	 * check().
	 */
	@Override
	public void visit(Upsert upsert) {
		// no action
	}
	
}
