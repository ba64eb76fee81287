package app.definitions;

import animation.Animation;
import app.defs.Artifact;
import data.Definitions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import model.ItemDefinition;
import model.NpcDef;

/**
 * An artifact's tables built for one set of flag values: a conditional row is kept only when its
 * flag terms hold, and each variant whose terms hold sets its fields over the template, in order.
 */
final class Config {

	private final List<List<Object>> tables = new ArrayList<>();
	private final int[] fallbacks = new int[3];

	/** Built for the client's flags now. */
	static Config prepare(Artifact artifact, boolean cold) {
		return prepare(artifact, DefinitionFlags.currentFlags());
	}

	/** flags: a value per DefinitionFlags.FLAG_NAMES; an artifact flag the client does not know is false. */
	static Config prepare(Artifact artifact, boolean[] flags) {
		boolean[] values = new boolean[artifact.flags.length];
		for (int i = 0; i < values.length; i++) {
			int known = Arrays.asList(DefinitionFlags.FLAG_NAMES).indexOf(artifact.flags[i]);
			values[i] = known >= 0 && flags[known];
		}
		Config config = new Config();
		for (int type = 0; type < artifact.tables.length; type++) {
			List<Object> rows = new ArrayList<>();
			Artifact.Step[] steps = artifact.tables[type];
			for (int e = 0; e < steps.length; e++) {
				Artifact.Step step = steps[e];
				if (e == artifact.fallbacks[type]) {
					config.fallbacks[type] = rows.size();
				}
				if (step.mode == 0) {
					rows.add(null);
				} else if (step.mode == 1 || holds(step.condition, step.expected, values)) {
					Object[] fields = step.template.clone();
					for (Artifact.Rule rule : step.rules) {
						for (int f = 0; f < fields.length && holds(rule.condition, rule.expected, values); f++) {
							if ((rule.mask >>> f & 1) != 0) {
								fields[f] = rule.values[f];
							}
						}
					}
					rows.add(Definitions.newRow(type, rows.size(), fields));
				}
			}
			config.tables.add(rows);
		}
		return config;
	}

	static boolean holds(int[] condition, boolean[] expected, boolean[] values) {
		for (int t = 0; t < condition.length; t++) {
			if (values[condition[t]] != expected[t]) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	void install(boolean cold) {
		Definitions.install((List<ItemDefinition>) (List<?>) tables.get(0), (List<NpcDef>) (List<?>) tables.get(1),
				(List<Animation>) (List<?>) tables.get(2), fallbacks);
	}
}
