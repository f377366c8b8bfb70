// Stand-in for the outside reporting engine/platform: finds a clause of a SELECT statement.
// Clause 1 is the FROM clause; other clauses are not provided ("").
package com.runqian.base4.util;

public class SQLParser {

	private String sql;

	public SQLParser(String sql) {
		this.sql = sql;
	}

	public String getClause(int clause) {
		return getClause(sql, clause);
	}

	/**
	 * For clause 1 the text between the first top-level FROM and the next top-level WHERE,
	 * GROUP BY, ORDER BY, HAVING or the end, trimmed.
	 */
	public static String getClause(String sql, int clause) {
		if (sql == null || clause != 1) {
			return "";
		}
		int from = find(sql, 0, new String[] { "FROM" });
		if (from < 0) {
			return "";
		}
		int start = from + 4;
		int end = find(sql, start, new String[] { "WHERE", "GROUP", "ORDER", "HAVING" });
		return sql.substring(start, end < 0 ? sql.length() : end).trim();
	}

	/** Position of the first of the words outside brackets and quotes, or -1. */
	private static int find(String sql, int start, String[] words) {
		int depth = 0;
		char quote = 0;
		for (int i = start; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (depth == 0 && (i == 0 || !isWordChar(sql.charAt(i - 1)))) {
				for (int k = 0; k < words.length; k++) {
					String w = words[k];
					int e = i + w.length();
					if (sql.regionMatches(true, i, w, 0, w.length()) && (e >= sql.length() || !isWordChar(sql.charAt(e)))) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}
}
