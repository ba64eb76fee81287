/*
 * Cleans text for logs. sanitizeWithRoots replaces the working, temp and home directories with
 * short tokens, longest root first, and masks the user name. It then reduces remaining path-like
 * tokens to their last segment, turns control characters into spaces, trims and truncates.
 * sanitizeLogText supplies the matching system properties, and systemDescription runs an OS and
 * Java summary through it.
 */
package app.solbenex;

public abstract class LogSanitizer {
	private static final String[] statusNames =
			new String[] {"none", "unsupported", "slow", "lowMemory", "error"};


	/**
	 * Keeps the result within maxLength by cutting to maxLength minus 3 and adding an ellipsis;
	 * for example, 10 gives 7 characters plus "...". Null passes through.
	 */
	static String truncate(String input, int maxLength) {
		if (input != null && input.length() > maxLength) {
			return input.substring(0, Math.max(0, maxLength - 3)) + "...";
		}

		return input;
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
	}

	private static boolean isDelimiter(char c) {
		return Character.isWhitespace(c) || c == '"' || c == '\'' || c == '(' || c == ')' || c == '[' || c == ']' || c == ','
				|| c == ';' || c == '|' || c == '`';
	}

	private static boolean isPathSeparator(char c) {
		return c == '/' || c == '\\';
	}

	public static String statusName(int status) {
		// Out-of-range codes, negative or 5 and above, map to the last name rather than throwing.
		return status >= 0 && status < statusNames.length ? statusNames[status] : statusNames[4];
	}

	/**
	 * Treats both separators as equal and compares letters ignoring case, so C:\Users matches
	 * c:/users.
	 */
	private static boolean matchesPathAt(String value, int position, String root) {
		if (position + root.length() > value.length()) {
			return false;
		}

		for (int i = 0; i < root.length(); i++) {
			if (!sameSeparatorChar(value.charAt(position + i), root.charAt(i))) {
				return false;
			}
		}

		return true;
	}

	private static String trimOrPlaceholder(String input) {
		return input == null || input.trim().isEmpty() ? "?" : input.trim();
	}

	/**
	 * Returns how many leading characters form a recognized path prefix, or -1. The counts are 3
	 * for a drive like C:\; 2 for a double backslash, ~/ or ./; 5 for ~tmp/; and 1 for a rooted
	 * Unix path. abbreviatePaths skips that many characters before scanning to the next delimiter.
	 */
	private static int pathStartKind(String value, int index) {
		char c = value.charAt(index);
		boolean boundary = index == 0
				|| isDelimiter(value.charAt(index - 1))
				|| value.charAt(index - 1) == '='
				|| value.charAt(index - 1) == ':';
		if (Character.isLetter(c) && index + 2 < value.length()
				&& value.charAt(index + 1) == ':'
				&& (value.charAt(index + 2) == '\\' || value.charAt(index + 2) == '/')
				&& (index == 0 || !Character.isLetterOrDigit(value.charAt(index - 1)))) {
			return 3;
		}
		// The other kinds need the start of the text, a delimiter, '=' or ':' before them, so
		// key=/a/b is caught but a mid-word slash is not.
		if (!boundary) {
			return -1;
		}
		if (c == '\\' && index + 1 < value.length() && value.charAt(index + 1) == '\\') {
			return 2;
		}
		if (c == '~' && index + 1 < value.length() && isPathSeparator(value.charAt(index + 1))) {
			return 2;
		}
		if (c == '~' && value.startsWith("~tmp", index) && index + 4 < value.length() && isPathSeparator(value.charAt(index + 4))) {
			return 5;
		}
		if (c == '.' && index + 1 < value.length() && isPathSeparator(value.charAt(index + 1))) {
			return 2;
		}
		if (c == '/' && index + 1 < value.length()
				&& (Character.isLetterOrDigit(value.charAt(index + 1)) || value.charAt(index + 1) == '.'
				|| value.charAt(index + 1) == '_')) {
			int cursor = index + 1;
			int slash = value.indexOf('/', cursor);
			while (cursor < value.length() && !isDelimiter(value.charAt(cursor))) {
				cursor++;
			}
			// A lone /word counts only if another slash appears before the next delimiter, so
			// /tmp/x matches but /help does not.
			if (slash > 0 && slash < cursor) {
				return 1;
			}
		}

		return -1;
	}

	public static String readSystemProperty(String name) {
		try {
			String value = System.getProperty(name);
			// Empty values, and any failure reading the property such as a security manager
			// denial, yield null.
			return value == null || value.isEmpty() ? null : value;
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static String replaceRootPrefix(String value, String root, String replacement) {
		StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); ) {
			if (matchesPathAt(value, i, root)) {
				int end = i + root.length();
				char next = end < value.length() ? value.charAt(end) : ' ';
				// Replaces only at a name boundary, so root /home/al does not rewrite /home/alice.
				if (next == '/' || next == '\\' || !isNameChar(next)) {
					builder.append(replacement);
					i = end;
					continue;
				}
			}
			builder.append(value.charAt(i));
			i++;
		}

		return builder.toString();
	}

	private static String replaceWholeWord(String value, String word, String replacement) {
		StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); ) {
			// The match ignores case and must not be flanked by letters or digits, so "bob" masks
			// "Bob:" but not "bobby".
			boolean match = value.regionMatches(true, i, word, 0, word.length())
					&& (i == 0 || !Character.isLetterOrDigit(value.charAt(i - 1)))
					&& (i + word.length() >= value.length() || !Character.isLetterOrDigit(value.charAt(i + word.length())));
			if (match) {
				builder.append(replacement);
				i += word.length();
			} else {
				builder.append(value.charAt(i));
				i++;
			}
		}

		return builder.toString();
	}

	private static boolean sameSeparatorChar(char left, char right) {
		char first = left == '\\' ? '/' : left;
		char second = right == '\\' ? '/' : right;
		return Character.toLowerCase(first) == Character.toLowerCase(second);
	}

	public static String sanitizeLogText(String input, int maxLength) {
		return sanitizeWithRoots(
				input,
				maxLength,
				readSystemProperty("user.home"),
				readSystemProperty("java.io.tmpdir"),
				readSystemProperty("user.dir"),
				readSystemProperty("user.name"));
	}

	public static String sanitizeWithRoots(String input, int maxLength, String homeDir, String tempDir, String workingDir, String userName) {
		if (input == null) {
			return null;
		}

		String value = input;
		// Each pass picks the longest remaining root and nulls it, so a temp dir under home is
		// replaced before the home root can claim it. Roots shorter than four characters after
		// trimming are skipped.
		String[][] roots = new String[][] {{workingDir, "."}, {tempDir, "~tmp"}, {homeDir, "~"}};
		for (int attempt = 0; attempt < roots.length; attempt++) {
			int best = -1;
			for (int i = 0; i < roots.length; i++) {
				String root = trimTrailingSlashes(roots[i][0]);
				if (root != null && (best < 0 || root.length() > trimTrailingSlashes(roots[best][0]).length())) {
					best = i;
				}
			}
			if (best < 0) {
				break;
			}

			value = replaceRootPrefix(value, trimTrailingSlashes(roots[best][0]), roots[best][1]);
			// Each root is substituted once, longest first.
			roots[best][0] = null;
		}

		// Names shorter than three characters after trimming are left unmasked.
		if (userName != null && userName.trim().length() >= 3) {
			value = replaceWholeWord(value, userName.trim(), "<user>");
		}

		value = abbreviatePaths(value);

		StringBuilder filtered = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Control characters below 32 and DEL become spaces, which keeps each log entry on one
			// line.
			filtered.append((c < 32 || c == 127) ? ' ' : c);
		}

		// The limit is raised to at least 4, so truncation always keeps one character before the
		// ellipsis.
		return truncate(filtered.toString().trim(), Math.max(4, maxLength));
	}

	private static String abbreviatePaths(String value) {
		StringBuilder builder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); ) {
			int marker = pathStartKind(value, i);
			if (marker < 0) {
				builder.append(value.charAt(i));
				i++;
				continue;
			}

			int end = i + marker;
			while (end < value.length() && !isDelimiter(value.charAt(end))) {
				end++;
			}
			String token = value.substring(i, end);
			String suffix = "";
			// Trailing colons and periods are moved to a suffix so sentence punctuation survives;
			// for example, /a/b/file.txt. becomes file.txt. with its final period.
			while (token.length() > 1 && (token.endsWith(":") || token.endsWith("."))) {
				suffix = token.charAt(token.length() - 1) + suffix;
				token = token.substring(0, token.length() - 1);
			}
			int slash = Math.max(token.lastIndexOf('/'), token.lastIndexOf('\\'));
			// A token that ends in a separator or has none, such as ~/ alone, becomes <path>.
			String leaf = slash >= 0 && slash < token.length() - 1 ? token.substring(slash + 1) : "";
			builder.append(leaf.isEmpty() ? "<path>" : leaf).append(suffix);
			i = end;
		}

		return builder.toString();
	}

	public static String systemDescription() {
		// Bitness is appended only when the property exists; missing OS fields show as ?.
		String dataModel = readSystemProperty("sun.arch.data.model");
		String summary = trimOrPlaceholder(readSystemProperty("os.name"))
				+ ' ' + trimOrPlaceholder(readSystemProperty("os.arch"))
				+ ", Java " + trimOrPlaceholder(readSystemProperty("java.version"))
				+ (dataModel == null ? "" : ' ' + dataModel + "-bit");
		return sanitizeLogText(summary, 72);
	}

	private static String trimTrailingSlashes(String value) {
		if (value == null) {
			return null;
		}

		String trimmed = value.trim();
		// Strips trailing separators but keeps a lone one. Results under four characters return
		// null, so tiny roots such as / or C:\ are never substituted.
		while (trimmed.length() > 1 && (trimmed.endsWith("/") || trimmed.endsWith("\\"))) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}

		return trimmed.length() < 4 ? null : trimmed;
	}
}
