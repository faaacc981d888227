/*
 * Vets commands announced through FILE_EXEC events against the WhitelistAnalyzer given to the
 * superclass. onEvent picks out those events, and checkCommand turns the command string into
 * evidence for checkAttack. Only blocking mode is offered, and the instrumented classes are the
 * points the agent hooks for these events.
 */
package org.velriren.ee.agent.core.analyzers.resources;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.velriren.ee.agent.core.analyzers.dataflow.DataFlowAnalyzer;
import org.velriren.ee.agent.core.analyzers.attack.WhitelistAnalyzer;
import org.velriren.ee.commons.agent.services.Event;
import org.velriren.ee.commons.agent.services.EventAware;
import org.velriren.ee.commons.analyzers.Exclusion;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.analyzers.info.AssistedWhitelistRuleInfo;
import org.velriren.ee.commons.threat.Match;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class FileExecAnalyzer extends DataFlowAnalyzer implements EventAware {
    
    public FileExecAnalyzer() {
        super(VulnerabilityType.ARBITRARY_CODE_EXECUTION, new WhitelistAnalyzer(WhitelistAnalyzer.NO_CONVERTER));
    }

    @Override
    public void onEvent(Event event) {
        if (event.getType() == Event.EventType.FILE_EXEC) {
            // The payload is cast without a check, so a FILE_EXEC event whose data is not a String
            // fails here with ClassCastException.
            String data = (String) event.getData();
            checkCommand(data);
        } 
    }
    
    private void checkCommand(String str) {
        // The evidence is tagged with the EXEC source and carries a single match whose text embeds
        // the raw command, e.g. "Invalid command:ls" for str "ls", together with the constant 10.
        checkAttack(createEvent(str).putAdditional(Exclusion.AdditionalEvidences.SOURCE,
                AssistedWhitelistRuleInfo.Type.EXEC).setMatches(Arrays.asList(new Match(
                "Invalid command:" + str, 10))));
    }
    
    @Override
    public boolean canDetect() {
        // only blocking is supported, detection-only mode is not
        return false;
    } 

    @Override
    public ProtectionType canBlock() {
        return ProtectionType.BLOCK;
    }

    @Override
    public List<Class<?>> getInstrumentedClasses() {
        // The UnixFileSystemProvider entry is resolved by name through loadClassOrNull, unlike the
        // two class literals.
        return Arrays.asList(File.class, ProcessBuilder.class, loadClassOrNull("sun.nio.fs.UnixFileSystemProvider"));
    }
}
