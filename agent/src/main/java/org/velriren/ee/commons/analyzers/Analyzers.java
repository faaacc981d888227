/*
 * Keeps every analyzer behind one static instance, with an id index and two per-class lookup
 * caches. addAll and removeAll change the list, then rebuild the id index and clear both caches so
 * the next lookup recomputes. The filtered cache is also cleared when the filter predicate changes
 * or when properties are set or read. Events reach only analyzers that implement EventAware and
 * are enabled.
 */
package org.velriren.ee.commons.analyzers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.velriren.ee.commons.agent.services.AgentService;
import org.velriren.ee.commons.agent.services.ConfigurableService;
import org.velriren.ee.commons.agent.services.Event;
import org.velriren.ee.commons.agent.services.EventAware;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.config.Configurable;
import org.velriren.ee.commons.function.Predicate;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Holds all analyzers
 */
public class Analyzers extends AgentService implements ConfigurableService, EventAware, Configurable {

    /**
     * Process-wide single instance. The list below is a plain ArrayList and the caches are
     * ConcurrentHashMaps; there is no locking in this class.
     */
    private static final Analyzers INSTANCE = new Analyzers();

    public static Analyzers get() {
        return INSTANCE;
    }

    private final List<Analyzer> analyzers = new ArrayList<Analyzer>();
	/**
	 * Keyed by requested type, each entry holds every analyzer assignable to that type, whatever
	 * its status.
	 */
	private final Map<Class<?>, Analyzer[]> analyzersByClass = new ConcurrentHashMap<Class<?>, Analyzer[]>();
	/**
	 * Same keys, but each entry holds only the analyzers that filterPredicate accepted when the
	 * entry was built.
	 */
	private final Map<Class<?>, Analyzer[]> filteredAnalyzersByClass = new ConcurrentHashMap<Class<?>, Analyzer[]>();
	private final Predicate<Analyzer> acceptAllPredicate = new Predicate<Analyzer>() {
        @Override
        public boolean test(Analyzer arg) {
            return true;
        }
    };

	public static final Predicate<Analyzer> ENABLED_PREDICATE = new Predicate<Analyzer>() {
        @Override
        public boolean test(Analyzer arg) {
            return arg.getStatus().isEnabled();
        }
    };

	private Predicate<Analyzer> filterPredicate = ENABLED_PREDICATE;

    private EnumMap<VulnerabilityType, Analyzer> analyzerById = new EnumMap<VulnerabilityType, Analyzer>(
            VulnerabilityType.class);

	/**
	 * Returns the live internal list. Change it through addAll or removeAll so the id index and
	 * caches are rebuilt.
	 */
	public List<Analyzer> getAnalyzers() {
		return analyzers;
	}

	/**
	 * Clears only the filtered cache, because the unfiltered cache does not depend on the
	 * predicate.
	 */
	public void filter(Predicate<Analyzer> predicate) {
        this.filterPredicate = predicate;
        filteredAnalyzersByClass.clear();
	}

    public <T> List<T> getAnalyzers(final Class<T> type) {
        return getAnalyzers(type, true);
    }

	@Override
	public List<Configurable> getConfigurables() {
		return Collections.<Configurable> singletonList(this);
	}

	/**
	 * Return a list of analyzers by class.
	 * 
	 * @param type filter by class
	 * @param filtered whether to keep only analyzers accepted by the filter predicate and enabled
	 * @return the matching analyzers
	 */
	public <T> List<T> getAnalyzers(final Class<T> type, boolean filtered) {

        // use the base filterPredicate if filtered, or a predicate that accepts everything

        Map<Class<?>, Analyzer[]> cache = filtered ? filteredAnalyzersByClass : analyzersByClass;

        Analyzer[] analyzers = cache.get(type);
        if (analyzers == null) {
            analyzers = findAnalyzers(type, filtered ? filterPredicate : acceptAllPredicate);
            cache.put(type, analyzers);
        }

        Application app = ContextHolder.getApplication();

        int size = analyzers.length;
        List<T> newList = new ArrayList<T>(size);

		for(int i = 0; i < size; i++) {
            Analyzer analyzer = analyzers[i];
            // Each filtered call rechecks status on top of the cached filter, per application when
            // ContextHolder has one and globally otherwise. An analyzer whose isAppEnabled(app) is
            // false is left out even though it passed filterPredicate.
            if (!filtered ||
                    ((app != null) ? analyzer.getStatus().isAppEnabled(app) : analyzer.getStatus().isEnabled())) {
				// The unchecked cast holds because findAnalyzers kept only instances assignable to
				// type.
				newList.add((T)analyzer);
			}
		}

        return newList;
	}

    private Analyzer[] findAnalyzers(Class<?> clazz, Predicate<Analyzer> predicate) {
        List<Analyzer> list = new ArrayList<Analyzer>();
        for (Analyzer analyzer : analyzers) {
            // Subclasses and implementations also match, so asking for an interface returns every
            // analyzer implementing it, in list order.
            if (clazz.isAssignableFrom(analyzer.getClass())) {
                if (predicate.test(analyzer)) {
                    list.add(analyzer);
                }
            }
        }
        return list.toArray(new Analyzer[list.size()]);
    }

    /**
	 * Get analyzer by its unique id
	 * @param id the vulnerability type handled by the analyzer
	 */
	@SuppressWarnings("unchecked")
    public <T extends Analyzer> T getAnalyzer(VulnerabilityType id) {
		return (T) analyzerById.get(id);
	}

	public void addAll(List<? extends Analyzer> analyzers) {
		this.analyzers.addAll(analyzers);
		rebuildIndex();
	}

	public void removeAll(List<? extends Analyzer> list) {
		analyzers.removeAll(list);
		rebuildIndex();
	}

	/**
	 * Builds a fresh EnumMap and swaps it in. If two analyzers report the same id, the later one
	 * in the list wins.
	 */
	private void rebuildIndex() {
        EnumMap<VulnerabilityType, Analyzer> index = new EnumMap<VulnerabilityType, Analyzer>(VulnerabilityType.class);
		for (int i = 0; i < analyzers.size(); i++) {
            Analyzer analyzer = analyzers.get(i);
            index.put(analyzer.getId(), analyzer);
		}
        analyzerById = index;
        analyzersByClass.clear();
        filteredAnalyzersByClass.clear();
	}

    @Override
    public void onEvent(Event event) {
        for (Analyzer analyzer : analyzers) {
            if (analyzer instanceof EventAware && analyzer.getStatus().isEnabled()) {
                ((EventAware) analyzer).onEvent(event);
            }
        }
    }

    @Override
    public void setProperties(Map<String, String> properties) {
        for (Analyzer analyzer : analyzers) {
            analyzer.getStatus().setProperties(properties);	
        }
        // Status may change with the new properties, so the filtered cache is dropped.
        filteredAnalyzersByClass.clear();
    }

    @Override
    public Map<String, String> getProperties() {
        Map<String, String> conf = new HashMap<String, String>();
        // When a key appears in several analyzers, the value from the analyzer later in the list
        // is kept.
        for (Analyzer analyzer : analyzers) {
            conf.putAll(analyzer.getStatus().getProperties());
        }
        filteredAnalyzersByClass.clear();
        return conf;
    }
}
