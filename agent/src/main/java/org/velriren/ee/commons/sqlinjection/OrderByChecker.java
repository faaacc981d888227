/*
 * Decides whether all tainted text in a SQL query lies inside ORDER BY clauses. checkOrderBy first
 * does a cheap uppercase test for "ORDER " followed later by "BY". It then parses the input with
 * TaintedQuery.analyze and stores the result in ContextHolder under a private key, where
 * cachedQuery can read it back. Finally it walks the select tree with OrderByVisitor, which
 * removes each tainted term once it is found in an ORDER BY list; the check succeeds only if no
 * term is left.
 */
package org.velriren.ee.commons.sqlinjection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lib.net.sf.jsqlparser.schema.Table;
import lib.net.sf.jsqlparser.statement.select.FromItemVisitor;
import lib.net.sf.jsqlparser.statement.select.Join;
import lib.net.sf.jsqlparser.statement.select.LateralSubSelect;
import lib.net.sf.jsqlparser.statement.select.OrderByElement;
import lib.net.sf.jsqlparser.statement.select.ParenthesisFromItem;
import lib.net.sf.jsqlparser.statement.select.PlainSelect;
import lib.net.sf.jsqlparser.statement.select.Select;
import lib.net.sf.jsqlparser.statement.select.SelectBody;
import lib.net.sf.jsqlparser.statement.select.SelectVisitorAdapter;
import lib.net.sf.jsqlparser.statement.select.SetOperationList;
import lib.net.sf.jsqlparser.statement.select.SubJoin;
import lib.net.sf.jsqlparser.statement.select.SubSelect;
import lib.net.sf.jsqlparser.statement.select.TableFunction;
import lib.net.sf.jsqlparser.statement.select.ValuesList;

import org.velriren.ee.commons.agent.services.dataflow.SecureMark;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.app.ContextHolder;

/**
 * Checks whether the tainted parts of a query are confined to its ORDER BY clause.
 */
public class OrderByChecker {

    /**
     * A private identity object, so no other class can collide with this cache slot.
     */
    private static final Object cacheKey = new Object();


    private OrderByChecker() {

    }

    static TaintedQuery cachedQuery() {
        return (TaintedQuery) ContextHolder.getCachedData(cacheKey);
    }

    public static void clearCache() {
        ContextHolder.putCachedData(cacheKey, null);
    }

    /**
     * Returns 0 when there is no ORDER BY, when analysis records an error, when the statement is
     * not a SELECT, or when a tainted term lies outside ORDER BY lists. Returns -3 when every term
     * is inside them, and -10 in that case if the input also carries SQL_OB.
     */
    public static int checkOrderBy(TaintedObject<String> input) {
        String text = input.getValueAsString();
        // Uppercasing lets lowercase "order by" match; a null value becomes "" and returns 0.
        text = text != null ? text.toUpperCase() : "";
        int obStart = text.indexOf("ORDER ");

        // For "SELECT A FROM T ORDER BY B", obStart is 16 and BY is found after it; without both
        // keywords no parsing is attempted.
        if (obStart == -1 || text.indexOf("BY", obStart) == -1) {
            return 0;
        }

        TaintedQuery taintedQueryOrderBy = TaintedQuery.analyze(input);
        // Stored before the error check, so a failed analysis is cached too.
        ContextHolder.putCachedData(cacheKey, taintedQueryOrderBy);

        if (taintedQueryOrderBy.containsErrors())
            return 0; //pass on order by

        if (taintedQueryOrderBy.statement instanceof Select) {
            final Select s = (Select) taintedQueryOrderBy.statement;
            // A copy, because the visitor removes matched terms from the list it is given.
            List<String> termsToFind = new ArrayList<String>(taintedQueryOrderBy.getSRanges());
            OrderByVisitor visitor = new OrderByVisitor(termsToFind);
            Select selectStatement = s;
            SelectBody selectBody = selectStatement.getSelectBody();
            selectBody.accept(visitor);
            if (visitor.allMatched()) {
                //Support for Order By Technique
                if (input.getSecureMarks().contains(SecureMark.SQL_OB)) {
                    return -10;
                } else {
                    return -3;
                }
            }

        }

        return 0;

    }

    /**
     * Owns and shrinks the list it receives; allMatched reports whether every term was seen inside
     * an ORDER BY.
     */
    public static class OrderByVisitor extends SelectVisitorAdapter implements FromItemVisitor {

        private final List<String> unmatchedTerms;

        public OrderByVisitor(List<String> guidsToFind) {
            this.unmatchedTerms = guidsToFind;
        }

        @Override
        public void visit(SetOperationList setOpList) {
            if (setOpList.getSelects() != null) {
                for (SelectBody plain : setOpList.getSelects()) {
                    // Each branch of the set operation is visited first, then the ORDER BY of the
                    // combined query.
                    plain.accept(this);
                }
            }
            matchOrderBy(setOpList.getOrderByElements());
        }

        /**
         * Matching is by substring on each element's toString, so the term "B DESC" matches
         * element "B DESC". A term with a comma, such as "B, C", cannot lie inside one element, so
         * it is tested against the whole list string "[B, C]". A null list matches nothing.
         */
        private void matchOrderBy(List<OrderByElement> elements) {
            final String obString = elements != null ? elements.toString() : null;
            if (obString != null) {
                for (OrderByElement ob : elements) {

                    String obString_ = ob.toString();
                    for (Iterator<String> iter = unmatchedTerms.iterator(); iter.hasNext(); ) {
                        if (obString_.contains(iter.next()))
                            iter.remove();//comparison should use string so unable to checks with equals
                    }

                }
                // terms spanning several order elements contain commas
                for (Iterator<String> iter = unmatchedTerms.iterator(); iter.hasNext(); ) {
                    String x = iter.next();
                    if (x.indexOf(",") != -1 && obString.contains(x) )
                        iter.remove();
                }
            }
        }

        @Override
        public void visit(PlainSelect s) {
            matchOrderBy(s.getOrderByElements());

            // From items are walked only so that subselects are reached.
            if (s.getFromItem() != null)
                s.getFromItem().accept(this);

            // also locate terms inside joined items
            if (s.getJoins() != null)
                for (Join j : s.getJoins()) {
                    // Joined right items get the same walk as the main from item.
                    j.getRightItem().accept(this);
                }
        }

        public boolean allMatched() {
            return unmatchedTerms.isEmpty();
        }


        @Override
        public void visit(SubSelect subSelect) {
            subSelect.getSelectBody().accept(this);
        }

        /**
         * This and the following empty visits stop the walk, so terms inside these items stay
         * unmatched and allMatched returns false.
         */
        @Override
        public void visit(Table tableName) {
        }


        @Override
        public void visit(SubJoin subjoin) {
        }

        @Override
        public void visit(LateralSubSelect lateralSubSelect) {
        }

        @Override
        public void visit(ValuesList valuesList) {
        }

        @Override
        public void visit(TableFunction tableFunction) {
        }

        @Override
        public void visit(ParenthesisFromItem aThis) {
        }


    }

}
