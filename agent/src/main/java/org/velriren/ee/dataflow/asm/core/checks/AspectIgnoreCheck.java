/*
 * Decides per rule whether an aspect is hooked. check passes only when the rule's owner class is
 * not on a runtime ignore list and the method context lists the rule's aspect type. The ignore
 * list is edited through an "aspectfilter" console command registered in the constructor, so edits
 * affect checks made after them.
 */
package org.velriren.ee.dataflow.asm.core.checks;

import com.prirarex.console.CommandRegistry;
import com.prirarex.console.Console;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.velriren.ee.commons.agent.services.AgentCommand;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.dataflow.asm.matchers.MatchRule;
import org.velriren.ee.dataflow.asm.matchers.MethodContext;

public class AspectIgnoreCheck implements InstrumentationCheck {
	public AspectIgnoreCheck() {
		// When no CommandRegistry service is available, the command is not registered and the
		// ignore list stays empty.
		CommandRegistry commandEngine = ServiceRegistryFactory.get().getService(CommandRegistry.class);
		if(commandEngine != null) {
			commandEngine.register("aspectfilter", new IgnoreCommand());
		}		
	}

	/**
	 * Checks if rule aspect should be applied by context.
	 * Returns true when aspect should be hooked.
	 */
	public boolean check(
			Callbacks callbacks, 
			MethodContext methodContext,
			MatchRule rule) {
		
		if(!ignoredAspects.contains(rule.owner) && methodContext.aspects.contains(rule.aspectType)){			
			return true;
			
		} else {
			return false;
		}
		
	}
	
	/**
	 * A synchronized set, so the command's add, remove and clear and the check's contains each run
	 * under the set's lock.
	 */
	Set<String> ignoredAspects = Collections.synchronizedSet(new HashSet<String>());
	class IgnoreCommand extends AgentCommand {
		public IgnoreCommand() {
			super(new String[]{
					"ignore aspectName - Adds aspect to ignored list",
					"dontignore aspectName - Removes aspect from ignored list"});
		}

		@Override
		public String execute(Console console, String[] args) {
			// With a single element there is no action at args[1].
			if(args.length == 1) {
				return argumentsError(args.length);
			}
			
			String action = args[1];
			if(action.equals("ignore") && args.length == 3) {
				ignoredAspects.add(args[2]);
				return args[2] + " ignored";
			} else if(action.equals("dontignore")) {
				if(args.length == 3) {
					ignoredAspects.remove(args[2]);
					return args[2] + " not ignored";
				} else {
					ignoredAspects.clear();
					return "ignored aspects cleared";
				}
			} else {
				return argumentsError(args.length);
			}
		}
	}
}
