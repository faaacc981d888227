/*
 * Builds the agent's management console. The constructor starts a pipe server rooted at the config
 * directory, and a command-line server when that property is enabled. It then takes the server
 * manager's dispatcher as its registry and registers the agent's commands on it. Every
 * CommandRegistry method forwards to that dispatcher, so commands registered later end up in the
 * same place. Each command reads an argument array whose first element is the command name and
 * returns the text to print, falling back to its usage text when the arguments do not match.
 */
package org.velriren.ee.agent.core.management;

import com.prirarex.console.Command;
import com.prirarex.console.CommandBuilder;
import com.prirarex.console.CommandRegistry;
import com.prirarex.console.Console;
import com.prirarex.console.ServerManager;
import com.prirarex.console.core.ServerType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.velriren.ee.agent.core.analyzers.AgentStarter;
import org.velriren.ee.agent.core.util.ConsoleClient;
import org.velriren.ee.commons.MacAddressProvider;
import org.velriren.ee.commons.agent.services.AgentCommand;
import org.velriren.ee.commons.agent.services.ConfigurationService;
import org.velriren.ee.commons.agent.services.FilterExecutionStrategyService;
import org.velriren.ee.commons.agent.services.RuntimeHealthService;
import org.velriren.ee.commons.agent.services.dataflow.VulnerabilitySourceInfo;
import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.analyzers.Analyzers;
import org.velriren.ee.commons.analyzers.HttpRequestAdapter;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ApplicationFacade;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ServiceRegistry;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.app.services.HealthReportBuilder;
import org.velriren.ee.commons.app.services.SecurityThreatsFacade;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.main.MainConfig;
import org.velriren.ee.commons.pipeline.ConsoleInfoPipeline;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class AgentCommandConsole implements CommandRegistry {

	/**
	 * Dispatcher taken from the server manager in the constructor; every delegating method below
	 * uses it, so it must be set before any command is registered.
	 */
	private final CommandRegistry console;

	public AgentCommandConsole() {

		ServerManager serverManager = ServerManager.create().startServer(ServerType.PIPE,
				ConfigProperty.HDIV_CONFIG_DIR.getValue());
		// CLI server
        if (ConfigProperty.COMMAND_CONSOLE_CLI_ENABLED.isEnabled()) {
            serverManager.startServer(ServerType.CLINE);
        }
		// The dispatcher is fetched after both servers have been started, and all registrations
		// below go onto it.
		console = serverManager.getDispatcher();
		console.register("property", new PropertyCommand());
		// The provider runs each time the command is invoked, so the dump reflects the server info
		// at that moment rather than at construction.
		console.newBuilder("server").withArgs("- Dump server information")
				.onProvider(new CommandBuilder.OutputProvider() {
					@Override
					public String get() {
						return AgentStarter.getServerInfo().toString();
					}
				});
		console.register("app", new ApplicationCommand());
                console.newBuilder("license").withArgs("- Dumps license info")
                        .onProvider(new CommandBuilder.OutputProvider() {
                            @Override
                            public String get() {
                                // When the license check fails, only the fixed message is returned
                                // and the license object is not read.
                                return MainConfig.checkLicense() ? MainConfig.getProductLicense().toString()
                                        : "License expired or invalid";
                            }
                        });
		console.register("cfg", new ConfigCommand());
		console.register("health", new HealthCommand());
		console.register("report", new ReportCommand());
		console.register("network", new NetworkCommand());
		console.register("filterCheck", new FilterCheckCommand());
	}

	@Override
	public Command findCommand(String[] command) {
		return console.findCommand(command);
	}

	@Override
	public Map<String, Command> getCommands() {
		return console.getCommands();
	}

	@Override
	public void register(String name, Command command) {
		console.register(name, command);

	}

	@Override
	public CommandBuilder newBuilder(String name) {
		return console.newBuilder(name);
	}

	/**
	 * Shared buffer of 100 blanks, filled once in the static block; spaces() cuts slices from it
	 * so that short pads need no fresh fill.
	 */
	private final static char[] SPACES = new char[100];

	static {
		Arrays.fill(SPACES, ' ');
	}

	/**
	 * Spaces go after s, because the insert at 0 puts s in front of them, so the text ends up
	 * left-aligned in a column of width n; e.g. padLeft("abc", 6) gives "abc   ". Strings already
	 * n or more characters long come back unchanged.
	 */
	static final String padLeft(String s, int n) {
		int add = n - s.length();
		if (add > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(spaces(add));
			sb.insert(0, s);
			return sb.toString();
		} else {
			return s;
		}
	}

	private static final String spaces(int add) {

		// Pads of up to 100 come from the shared buffer; longer ones get a new array, so any
		// positive count works.
		if (add <= SPACES.length) {
			return new String(SPACES, 0, add);
		} else {
			char[] chars = new char[add];
			Arrays.fill(chars, ' ');
			return new String(chars);
		}
	}

	/**
	 * Fetches a URL and reports the stack recorded while the request ran, using a tracking handle
	 * from the filter execution service.
	 */
	class FilterCheckCommand extends AgentCommand {

		FilterCheckCommand() {

		}

		@Override
		public String execute(Console console, String[] cmds) throws IOException {
			if (cmds.length > 1) {
				// Tracking starts before the fetch so that the request made below is the one
				// recorded; the finally block closes the handle even when the fetch throws or no
				// stack was captured.
				FilterExecutionStrategyService.FilterExecution filter = lookupService(FilterExecutionStrategyService.class).track();
				try {
					new ConsoleClient(false).fetch(cmds[1]);
					StackTraceElement[] trace = filter.getStack();
					// A null stack means nothing was recorded while the URL was fetched.
					if (trace == null) {
						return "No stack information retrieved, No filter found?";
					}
					StringBuilder sb = new StringBuilder();
					for (StackTraceElement stack : trace) {
						sb.append(stack);
						sb.append('\n');
					}
					return sb.toString();
				} finally {
					filter.close();
				}
			}

			// Without a URL argument, the usage text is returned.
			return toString();
		}

		@Override
		public String toString() {
			return "url - Dump filter config for one url";
		}
	}

	/**
	 * Any form that matches no branch falls through to the usage text, including test with a
	 * missing or unknown target, and custom without a URL.
	 */
	class NetworkCommand implements Command {

		@Override
		public String execute(Console console, String[] cmds) throws IOException {
			if (cmds.length > 1) {
				String cmd = cmds[1];
				if (cmd.equals("ping") && cmds.length > 2) {
					// Waits up to 5000 ms; an unknown host makes the name lookup throw
					// UnknownHostException, an IOException that leaves execute.
					return InetAddress.getByName(cmds[2]).isReachable(5000) ? "OK" : "KO";
				} else if (cmd.equals("configuration")) {
					StringBuilder sb = new StringBuilder();
					Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
					while (nets.hasMoreElements()) {
						NetworkInterface nw = nets.nextElement();
						// Prints one line per interface, holding the MAC address text from
						// MacAddressProvider.
						sb.append(MacAddressProvider.getMacAddress(nw)).append('\n');
					}
					return sb.toString();
				} else if (cmd.equals("test")) {
					if (cmds.length > 2) {
						String network = cmds[2];
						if (network.equals("services")) {
							return new ConsoleClient(true).fetchConsole();
						} else if (network.equals("servicesPublic")) {
							return new ConsoleClient(true).fetchApplications();
						} else if (network.equals("custom") && cmds.length > 3) {
							return new ConsoleClient(true).fetch(cmds[3]);
						}
					}
				} else if (cmd.equals("proxy") && cmds.length > 2 && cmds[2].equals("configuration")) {
					// Each helper returns this so the calls chain; the proxySet keys print false
					// when unset and the other keys print an empty value.
					StringBuilder sb = new StringBuilder();
					// http proxy
					appendPropertyOrDefault(sb, "http.proxySet", "false").appendProperty(sb, "http.proxyHost")
							.appendProperty(sb, "http.proxyPort").appendProperty(sb, "http.nonProxyHosts");

					// https proxy
					appendPropertyOrDefault(sb, "https.proxySet", "false").appendProperty(sb, "https.proxyHost")
							.appendProperty(sb, "https.proxyPort").appendProperty(sb, "https.nonProxyHosts");
					// agent proxy
					appendProperty(sb, "proxy.server").appendProperty(sb, "proxy.port")
							.appendProperty(sb, "proxy.username").appendProperty(sb, "proxy.password");
					return sb.toString();
				}
			}

			return toString();
		}

		private NetworkCommand appendProperty(StringBuilder sb, String name) {
			return appendPropertyOrDefault(sb, name, "");
		}

		/**
		 * Reads the JVM system property and writes name=value, using defaultValue when the
		 * property is unset.
		 */
		private NetworkCommand appendPropertyOrDefault(StringBuilder sb, String name, String defaultValue) {
			sb.append(name).append('=').append(System.getProperty(name, defaultValue)).append('\n');
			return this;
		}

		@Override
		public String toString() {
			return "ping address - Test network connection to one address" + "\n"
					+ "configuration - Dump network configuration" + "\n"
					+ "test services - Test network connection to the root of the services in web console" + "\n"
					+ "test servicesPublic - Test authentication in web console" + "\n"
					+ "test custom url - Test connection to url" + "\n"
					+ "proxy configuration - Dump proxy configuration";
		}
	}

	class ReportCommand implements Command {

		@Override
		public String execute(Console console, String[] cmds) {
			// Arguments are ignored. The builder is given 3 and a size limit of 100 * 1024 * 1024
			// = 104857600 bytes, then dumped; the reply is fixed and does not depend on the dump's
			// result.
			HealthReportBuilder.create(3).fileSize(100 * 1024 * 1024).description("diagnosisInfo").dump();
			return "Report created";
		}

		@Override
		public String toString() {
			return "- Sends a diagnosis report (traces and status info will be gathered without sensible info)";
		}
	}

	/**
	 * With no argument, lists every service name sorted and padded to 60 columns, next to its
	 * implementation class. With one argument, prints the toString of each service whose name
	 * contains it. Any other count gives an error message.
	 */
	class ServiceCommand extends AgentCommand {

		public ServiceCommand() {
			super(true, "- Dumps all registered services", "service - Dumps service info");
		}

		@Override
		public String execute(Console console, String[] cmds) {
			ServiceRegistry registry = getServiceRegistry();
			if (cmds.length == 1) {
				// TreeSet sorts the names, so the listing order is stable from run to run.
				Collection<String> services = new TreeSet<String>(registry.getServiceNames());
				StringBuilder sb = new StringBuilder();
				for (String service : services) {
					sb.append(padLeft(service, 60)).append("--> ")
							.append(registry.getService(service).getClass().getName()).append('\n');
				}

				return sb.toString();
			} else if (cmds.length == 2) {
				Collection<String> services = new TreeSet<String>(registry.getServiceNames());
				StringBuilder sb = new StringBuilder();
				for (String service : services) {
					if (service.contains(cmds[1])) {
						sb.append(registry.getService(service)).append('\n');
					}
				}

				return sb.toString();
			} else {
				return "Invalid format";
			}
		}

	}

	class HealthCommand extends AgentCommand {

		public HealthCommand() {
			super("- Dump health status");

		}

		@Override
		public String execute(Console console, String[] cmds) {
			// Lines come out in the order of the map that the health service returns.
			Map<String, String> map = lookupService(RuntimeHealthService.class).getStatus();
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
			}
			return sb.toString();
		}

	}

	class ConfigCommand extends AgentCommand {

		ConfigCommand() {
			super(true, "- Dump configuration");
		}

		@Override
		public String execute(Console console, String[] cmds) {

			ConfigurationService cservice = lookupService(ConfigurationService.class);
			if (cservice != null) {
				// The config is copied into a TreeMap so the keys print sorted.
				Map<String, String> map = new TreeMap<String, String>(cservice.getConfig());
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> entry : map.entrySet()) {
					sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
				}
				return sb.toString();
			}
			return "No configuration";
		}
	}

	/**
	 * With no arguments, lists the application names. With a name, shows the details of the first
	 * match. With a name and then register or test, subscribes that application, and test also
	 * pushes synthetic findings into its pipeline.
	 */
	class ApplicationCommand extends AgentCommand {
		ApplicationCommand() {
			super("- Dumps all applications", "name - Dumps detailed application info");
		}

		@Override
		public String execute(Console console, String[] cmds) {
			if (cmds.length == 1) {
				StringBuilder sb = new StringBuilder();
				for (Application app : Applications.getApplications()) {
					sb.append(app.getName()).append('\n');
				}
				return sb.length() == 0 ? "No applications found" : sb.toString();
			} else if (cmds.length == 2) {
				StringBuilder sb = new StringBuilder();
				for (Application app : Applications.getApplications()) {
					// Exact, case-sensitive match; the break keeps only the first application with
					// that name.
					if (app.getName().equals(cmds[1])) {
						sb.append(app.getName()).append('\n');
						sb.append("ContextPath:").append(app.getContextPath()).append('\n');
						sb.append("Artifact:").append(app.getArtifact() != null ? app.getArtifact() : "").append('\n');
						break;
					}
				}
				return sb.length() == 0 ? "No application found with name:" + cmds[1] : sb.toString();
			} else if (cmds.length >= 3) {
				// Arguments after the action are ignored and unknown actions do nothing; every
				// form with three or more arguments returns an empty string.
				String cmd = cmds[2];
				if ("register".equals(cmd)) {
					subscribeApplication(cmds[1]);
				} else if ("test".equals(cmd)) {
					Application registerApplication = subscribeApplication(cmds[1]);
					// n gives each fake entry a distinct number. The first source finding uses
					// /dummy0, then n is 1 for input1, org.dummy.myClass1 and the numeric fields
					// 1, 1, 1.
					int n = 0;
					Analyzers analyzers = lookupService(Analyzers.class);

					// Source code
					for (VulnerabilityType vt : VulnerabilityType.valid()) {
						// Except dependency analyzer
						if (vt != VulnerabilityType.DEPENDENCY && (analyzers.getAnalyzer(vt) != null)
								&& analyzers.getAnalyzer(vt).canDetect()) {
							// Only analyzers that exist and can detect, apart from the dependency
							// analyzer, get a finding, each tied to a loopback request.
							HttpRequestAdapter ra = new HttpRequestAdapter();
							ra.setLocalIp("127.0.0.1");
							ra.setRemoteIp("127.0.0.1");
							ra.setUri("/dummy" + n++);

							registerApplication.getInfoPipeline().addInfo(
									new SourceCodeVulnerability(vt,
											VulnerabilitySourceInfo.EmptyVulnerabilitySourceInfo.REQUEST,
											"input" + n, ra, "org.dummy.myClass" + n, n, n % 10, n));
						}
					}

					// Attacks
					for (VulnerabilityType vt : VulnerabilityType.valid()) {
						// Numbering continues from the source loop. The URI uses n before the
						// increment, while the param name, input name and trailing long use the
						// incremented value.
						Analyzer an = analyzers.getAnalyzer(vt);
						if (an != null && an.canBlock() != ProtectionType.NONE) {
							registerApplication.getInfoPipeline().addInfo(
									new AttackLog(new Date(n), vt.toString(), "/dummy" + n++, "param" + n,
											"input" + n, null, VulnerabilityOriginType.PARAMETER, "127.0.0.1",
											"127.0.0.1", null, "rule", (long) n));
						}
					}
				}

			}
			return "";
		}

		/**
		 * Subscribes the named application to the application facade. When a threats facade is
		 * present, it also wraps that facade's subscription in a console pipeline and attaches it
		 * to the application. The application is returned so that test can reach its info
		 * pipeline.
		 */
		private Application subscribeApplication(String name) {
			Application application = Applications.getApplication(name);
			ApplicationFacade activityInfoCollectorFacade = lookupService(ApplicationFacade.class);
			activityInfoCollectorFacade.subscribe(application);
			SecurityThreatsFacade securityThreatsFacade = lookupService(SecurityThreatsFacade.class);
			if (securityThreatsFacade != null) {
				List pipelines = new ArrayList();
				pipelines.add(new ConsoleInfoPipeline(securityThreatsFacade.subscribe(application)));
				application.subscribe(pipelines);
			}
			return application;
		}
	}

	class PropertyCommand extends AgentCommand {
		public PropertyCommand() {
			super("- Dumps all properties", "property - Dumps property value",
					"property value- Sets a property value");
		}

		@Override
		public String execute(Console console, String[] cmds) {
			if (cmds.length == 1) {
				StringBuilder sb = new StringBuilder();
				for (ConfigProperty cfg : ConfigProperty.ordered()) {
					// Each ConfigProperty from ordered() gets its name padded to 38 columns.
					sb.append(padLeft(cfg.name(), 38)).append('=').append(cfg.getValue()).append('\n');
				}

				return sb.toString();
			} else if (cmds.length == 2) {
				// A name known to ConfigProperty reports that property's value; any other name
				// reports the JVM system property, which prints null when unset.
				ConfigProperty cfg = ConfigProperty.fromPropertyName(cmds[1]);
				String val = System.getProperty(cmds[1]);
				if (cfg != null) {
					val = cfg.getValue();
				}
				return "Property:" + cmds[1] + " is set to:" + val;
			} else if (cmds.length == 3) {
				// Known properties are set through ConfigProperty; any other name becomes a JVM
				// system property.
				ConfigProperty cfg = ConfigProperty.fromPropertyName(cmds[1]);
				if (cfg != null) {
					cfg.setValue(cmds[2]);
				} else {
					System.setProperty(cmds[1], cmds[2]);
				}

				return "Property:" + cmds[1] + " set to:" + cmds[2];
			}
			// Four or more arguments return an empty string.
			return "";
		}
	}

}
