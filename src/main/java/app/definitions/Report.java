package app.definitions;

import app.codec.ByteCodec;
import app.defs.Artifact;
import app.defs.DefinitionIdentity;
import data.Definitions;
import util.Clock;

/**
 * The definitions self-test: per profile (a free and a members world, the other flags as they are),
 * the SHA-256 of the definitions dump of the compiled tables and of the artifact's tables. The
 * compiled tables are in place again when it returns.
 */
final class Report {

	static final class Row {
		final String profile;
		final String compiled;
		final String artifact;
		final long ms;

		Row(String profile, String compiled, String artifact, long ms) {
			this.profile = profile;
			this.compiled = compiled;
			this.artifact = artifact;
			this.ms = ms;
		}

		boolean isEqual() {
			return compiled.equals(artifact);
		}
	}

	static Row[] compare(Artifact artifact, boolean cold) {
		String[] profiles = {"free", "members"};
		Row[] rows = new Row[profiles.length];
		try {
			for (int i = 0; i < profiles.length; i++) {
				long start = Clock.now();
				boolean[] flags = DefinitionFlags.currentFlags();
				flags[0] = i == 1; // MEMBER_WORLD
				Definitions.restoreCompiled(cold);
				String compiled = digest(profiles[i], flags);
				Config.prepare(artifact, flags).install(cold);
				rows[i] = new Row(profiles[i], compiled, digest(profiles[i], flags), Clock.now() - start);
			}
		} finally {
			Definitions.restoreCompiled(cold);
		}
		return rows;
	}

	private static String digest(String profile, boolean[] flags) {
		return DefinitionIdentity.toHex(ByteCodec.sha256(DefinitionDumper.dumpDefinitions(profile, flags)));
	}
}
