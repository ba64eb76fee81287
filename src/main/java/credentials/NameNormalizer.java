package credentials;

import java.util.Locale;

/** The key two spellings of one account name share: lower case, each run of other characters one space. */
public final class NameNormalizer {
	private NameNormalizer() {
	}

	public static String normalize(String name) {
		return name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
	}
}
