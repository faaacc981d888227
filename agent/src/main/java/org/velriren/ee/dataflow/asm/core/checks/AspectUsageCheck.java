/*
 * Records every matched rule as a spot descriptor in SpotRegistry and always lets the chain
 * continue, so it counts instrumentation points without changing what is emitted. The "aspect"
 * console command reads the registry back. "dump" prints declaration counts grouped by class and
 * by aspect method. "usage" lists the runtime spots sorted by their details string.
 */
package org.velriren.ee.dataflow.asm.core.checks;

import com.prirarex.console.CommandRegistry;
import com.prirarex.console.Console;

import org.velriren.ee.commons.agent.services.AgentCommand;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.dataflow.asm.core.checks.spot.InstrumentationSpot;
import org.velriren.ee.dataflow.asm.core.checks.spot.SpotRegistry;
import org.velriren.ee.dataflow.asm.core.checks.spot.SpotRegistry.SpotDescriptor;
import org.velriren.ee.dataflow.asm.matchers.MatchRule;
import org.velriren.ee.dataflow.asm.matchers.MethodContext;

public class AspectUsageCheck implements InstrumentationCheck {
	public AspectUsageCheck() {
		CommandRegistry commandEngine = ServiceRegistryFactory.get().getService(CommandRegistry.class);
		if(commandEngine != null) {
			commandEngine.register("aspect", new UsageCommand());
		}
	}
	
	@Override
	public boolean check(Callbacks callbacks, MethodContext methodContext, MatchRule rule) {
		// Pairs the calling location (class, line, method name) with the aspect owner, method and
		// type; the registry's list keeps duplicates.
		SpotRegistry.registerSpot(new SpotDescriptor(methodContext.owner, methodContext.line, methodContext.name, rule.owner, rule.methodName, rule.aspectType));
		// Returning true lets later checks in the chain run.
		return true;
	}

	class UsageCommand extends AgentCommand {
		public UsageCommand() {
			super(new String[]{
					"dump - Dump aspect usage", 
					"usage - Dump real runtime spot usage"});
		}

		@Override
		public String execute(Console console, String[] args) {
			// With a single element there is no action at args[1].
			if(args.length == 1) {
				return argumentsError(args.length);
			}
			
			String action = args[1];
			if(action.equals("dump")) {
				StringBuilder report = new StringBuilder();
				report.append(SpotRegistry.usageReport()).append(SpotRegistry.methodReport());
				return report.toString();
			} else if(action.equals("usage")) {
				StringBuilder report = new StringBuilder();
				report.append("Instrumentation Spots\n");
				// snapshotSpots returns a sorted copy, so spots added while the report is built
				// are not seen by this loop.
				for(InstrumentationSpot spot: SpotRegistry.snapshotSpots()) {
					report.append(spot).append('\n');
				}
				return report.toString();
			} else {
				return argumentsError(args.length);
			}
		}
	}
}
