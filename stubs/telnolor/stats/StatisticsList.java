// Stand-in for the host server's statistics list: keeps, in order, the values at or above its level.
package telnolor.stats;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

public class StatisticsList {

	private final Level level;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public StatisticsList(Level level) {
		this.level = level;
	}

	public void add(String comp, String description, Object value, Level valueLevel) {
		if (valueLevel.intValue() >= level.intValue()) {
			values.put(comp + "/" + description, value);
		}
	}

	public Object getValue(String comp, String description) {
		return values.get(comp + "/" + description);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		values.forEach((k, v) -> sb.append(k).append(" = ").append(v).append('\n'));
		return sb.toString();
	}
}
