/*
 * Turns an agent log into a Vulnerabilities object. parse reads lines and picks the entry kind
 * from the first marker found in a line: source code vulnerability, attack, vulnerable dependency
 * or C dependency. readFullEntry then pulls in continuation lines from the same reader until the
 * entry's closing bracket. Each add method reads named values from the flat "name=value,
 * name=value" text through getFieldValue, extractValue, getListValue and substringBetween,
 * converts numbers and timestamps, and stores the result in the shared Vulnerabilities instance. A
 * failure in one entry is printed and skipped, so the rest of the log is still read.
 */
package org.velriren.ee.commons.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.client.Dependency;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.client.Vulnerability;
import org.velriren.ee.commons.threat.Confidence;
import org.velriren.ee.commons.threat.Evidence;
import org.velriren.ee.commons.threat.EvidenceCollection;
import org.velriren.ee.commons.threat.Identifier;

/**
 * Read an HDIV log.
 *
 */
public class HdivLogReader {

    /**
     * Markers are searched for with contains, in the order the dispatch in parse tests them; the
     * text in front of a marker holds the entry's header type.
     */
    private static final String SOURCE_CODE_VULNERABILITY_PREFIX = "SourceCodeVulnerability [";

    private static final String ATTACK_PREFIX = "Attack [";

    private static final String VULNERABLE_DEPENDENCY_PREFIX = "VulnerableDependency [";

    private static final String C_DEPENDENCY_PREFIX = "CDependency [";

    /**
     * Matches the start of the next field: a comma and space, a possibly empty name of letters,
     * digits or underscores, then '='. The literal alternative covers the one field name that
     * contains a space, which addAttack reads.
     */
    private static final Pattern FIELD_SEPARATOR_PATTERN = Pattern.compile(
        ", ([0-9A-Za-z_]*|validation rule)=");

    /**
     * DATE_TIME_FORMAT parses timestamps. The lengths of TIME_FORMAT and DATE_FORMAT tell
     * parseEventDate which kind of prefix an entry starts with, and DATE_FORMAT also formats
     * today's date for time-only entries.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private static final String TIME_FORMAT = "HH:mm:ss,SSS";

    /**
     * Resolves the trace file name against the working directory and prints the parsed result
     * through its toString.
     */
    public static void main(String[] args) throws IOException {
        final File file = new File("hdivAgentLog.hlg");
        final HdivLogReader reader = new HdivLogReader();
        System.out.println(reader.parse(file));
    }

    /**
     * Parse a HDIV log file and return the collection of vulnerabilities.
     * @param file File
     * @return Vulnerabilities
     */
    public Vulnerabilities parse(final File file) throws IOException {
        // The BufferedReader overload closes the reader once reading ends.
        return parse(new BufferedReader(new FileReader(file)));
    }

    /**
     * Parse the content of a reader and return the collection of vulnerabilities.
     * @param reader BufferedReader
     * @return Vulnerabilities
     */
    public Vulnerabilities parse(final BufferedReader reader) throws IOException {

        // One shared result that every add method fills, so entries keep log order within each
        // list.
        final Vulnerabilities vulnerabilities = new Vulnerabilities();
        String line;
        try {
            // readFullEntry may consume extra lines from this same reader, so the next iteration
            // resumes after the end of the current entry.
            while ((line = reader.readLine()) != null) {
                try {
                    if (line != null) {
                        // Only the first marker found in this order is acted on; a line carrying
                        // none of them is ignored.
                        if (line.contains(SOURCE_CODE_VULNERABILITY_PREFIX)) {
                            addSourceCodeVulnerability(vulnerabilities, extractHeaderType(line, SOURCE_CODE_VULNERABILITY_PREFIX),
                                    readFullEntry(line, reader, SOURCE_CODE_VULNERABILITY_PREFIX));
                        } else if (line.contains(ATTACK_PREFIX)) {
                            addAttack(vulnerabilities, extractHeaderType(line, ATTACK_PREFIX),
                                    readFullEntry(line, reader, ATTACK_PREFIX));
                        } else if (line.contains(VULNERABLE_DEPENDENCY_PREFIX)) {
                            addVulnerableDependency(vulnerabilities,
                                extractHeaderType(line, VULNERABLE_DEPENDENCY_PREFIX), readFullEntry(line, reader, VULNERABLE_DEPENDENCY_PREFIX));
                        } else if (line.contains(C_DEPENDENCY_PREFIX)) {
                            addCDependency(vulnerabilities, extractHeaderType(line, C_DEPENDENCY_PREFIX),
                                    readFullEntry(line, reader, C_DEPENDENCY_PREFIX));
                        }
                    }
                } catch (Exception e) {
                    // Any failure not handled inside an add method, such as a missing required
                    // number or an unknown confidence name, is printed with the line, and parsing
                    // continues with the next line.
                    System.out.println("Error parsing line:" + line);
                    e.printStackTrace();
                }
            }
        } finally {
            // Closing in finally releases the file even when readLine throws; that IOException
            // still reaches the caller.
            IOUtils.closeQuietly(reader);
        }
        return vulnerabilities;

    }

    /**
     * Takes the text before the marker, trims it and returns what follows its last "] ". For
     * example, "12:00:00,000 [INFO] XSS SourceCodeVulnerability [" gives "XSS".
     */
    private String extractHeaderType(final String line, final String prefix) {
        final String entry = line.substring(0, line.indexOf(prefix)).trim();
        return entry.substring(entry.lastIndexOf("] ") + 2);
    }

    private String readFullEntry(final String line, final BufferedReader reader, final String entryType) throws IOException {
        // An entry is complete when the text from the marker onwards already holds a closing
        // bracket; the marker itself only opens one.
        if (line.substring(line.indexOf(entryType), line.length()).contains("]")) {
            // The entry is complete, return it
            return line;
        }

        // Entries are separated with new line characters, so append found lines until an entry is terminated
        final StringBuilder entry = new StringBuilder();
        // Continuation lines are joined without separators, so a value broken across lines loses
        // its line break.
        entry.append(line);
        String entryLine;
        // Stops at the first later line containing ']', or at end of input, in which case the
        // partial entry is returned as it is.
        while ((entryLine = reader.readLine()) != null) {
            entry.append(entryLine);
            if (entryLine.contains("]")) {
                break;
            }
        }
        return entry.toString();
    }

    /**
     * Return the value of a field in an entry, using '=' as separator between field name and value.
     * @param entry Entry
     * @param field String
     * @return String
     */
    private String getFieldValue(final String entry, final String field) {

        // addAttack calls extractValue directly with ':' for its score field; every other lookup
        // uses '='.
        return extractValue(entry, '=', field);
    }

    /**
     * Finds the field name plus separator and returns the text up to the end of its value. The
     * value ends at the first comma that starts a new field, otherwise at the first ']' after the
     * field, otherwise at the end of the entry. Returns null when the field is absent.
     */
    private String extractValue(final String entry, final char separator, final String field) {

        final String fieldTitle = field + separator;
        final int prefix = entry.indexOf(fieldTitle);
        if (prefix != -1) {
            int suffix = entry.indexOf(',', prefix);
            // Field value may contain comma or start with comma
            // so verify next characters match the pattern of start of field
            if (suffix != -1) {
                final String log = entry.substring(suffix);
                final Matcher matcher = FIELD_SEPARATOR_PATTERN.matcher(log);
                if (matcher.find()) {
                    final int field_match_offset = matcher.start();
                    if (field_match_offset > 0) {
                        suffix = suffix + field_match_offset;
                    }
                }
            }
            // With no comma after the field, the value ends at the closing bracket, or at the end
            // when the entry has none.
            if (suffix == -1) {
                suffix = entry.indexOf(']', prefix);
            }
            if (suffix == -1) {
                suffix = entry.length();
            }

            return entry.substring(prefix + fieldTitle.length(), suffix);
        }
        return null;
    }

    /**
     * Returns the body of a "field=[...]" list up to the first "]]" after it, where the last item
     * and the list close together. An empty list "field=[]" and a missing field both give null.
     */
    private String getListValue(final String entry, final String field) {

        final String fieldTitle = field + "=[";
        final int prefix = entry.indexOf(fieldTitle);
        if (prefix != -1) {
            if (entry.charAt(prefix + fieldTitle.length()) == ']') {
                return null;
            }
            // Falls back to the end of the entry when no double bracket closes the list.
            int suffix = entry.indexOf("]]", prefix);
            if (suffix == -1) {
                suffix = entry.length();
            }

            return entry.substring(prefix + fieldTitle.length(), suffix);
        }
        return null;
    }

    private void addSourceCodeVulnerability(final Vulnerabilities vulnerabilities, final String headerType,
                                            final String sourceCodeEntry) {

        // Missing fields come back as null. hash and score must be present, because parsing null
        // throws and the catch below then drops the entry; a missing line number becomes 0.
        final String type = getFieldValue(sourceCodeEntry, "type");
        final String param = getFieldValue(sourceCodeEntry, "httpParameterName");
        final String value = getFieldValue(sourceCodeEntry, "httpOriginalValue");
        final String taintedValue = getFieldValue(sourceCodeEntry, "taintedValue");
        final String url = getFieldValue(sourceCodeEntry, "url");
        final String className = getFieldValue(sourceCodeEntry, "className");
        final String lineNumber = getFieldValue(sourceCodeEntry, "lineNumber");
        final String score = getFieldValue(sourceCodeEntry, "score");
        final String hash = getFieldValue(sourceCodeEntry, "hash");
        final String paramType = getFieldValue(sourceCodeEntry, "paramType");
        final String origin = getFieldValue(sourceCodeEntry, "origin");
        try {
            // The second argument is the literal 0, and absent text fields are passed on as null.
            final Vulnerability vulnerability = new Vulnerability(headerType,
                                                            0L,
                                                            Long.parseLong(hash),
                                                            type,
                                                            Double.parseDouble(score),
                                                            origin,
                                                            url,
                                                            param,
                                                            value,
                                                            paramType,
                                                            taintedValue,
                                                            className,
                                                            (lineNumber != null) ? Integer.parseInt(lineNumber)
                                                                                 : 0);
            // The timestamp is read from the start of the joined entry text and is null when it
            // matches neither known layout.
            vulnerability.setEventDate(parseEventDate(sourceCodeEntry));
            vulnerabilities.getVulnerabilities().add(vulnerability);
        } catch (Exception e) {
            // Failed to parse values
            e.printStackTrace();
        }

    }

    /**
     * Parse the date and time from the log entry.
     * @param sourceCodeEntry String
     */
    private Date parseEventDate(final String sourceCodeEntry) {
        Date result = null;

        // The position of the first space tells the layout. Index 12, the length of
        // "HH:mm:ss,SSS", means a time-only prefix; index 10, the length of "yyyy-MM-dd", means a
        // date followed by a time.
        final int eventTerminatorIndex = sourceCodeEntry.indexOf(' ');
        try {
            // Time-only entries get today's date in front. Parsing with "yyyy-MM-dd HH:mm:ss"
            // stops before ",SSS", so the milliseconds are dropped.
            if (eventTerminatorIndex == TIME_FORMAT.length()) {
                // Check if time only
                result = new SimpleDateFormat(DATE_TIME_FORMAT).parse(new SimpleDateFormat(DATE_FORMAT).format(new Date()) + ' '
                                                                      + sourceCodeEntry.substring(0, TIME_FORMAT.length()));
            } else if (eventTerminatorIndex == DATE_FORMAT.length()) {
                // Check if date and time
                result = new SimpleDateFormat(DATE_TIME_FORMAT).parse(sourceCodeEntry.substring(0, DATE_TIME_FORMAT.length()));
            }
        } catch (ParseException e) {
            // A prefix that does not parse is printed and leaves the result null, as does a first
            // space at any other position.
            e.printStackTrace();
        }
        return result;
    }

    private void addVulnerableDependency(final Vulnerabilities vulnerabilities, final String headerType, final String vulnerableEntry) {

        final String dependency = getFieldValue(vulnerableEntry, "dependency");
        // cvssScore and hash are parsed before the try, so a missing or malformed one reaches
        // parse's per-line handler, which prints the line and skips the entry.
        final double cvssScore = Double.parseDouble(getFieldValue(vulnerableEntry, "cvssScore"));
        final long hash = Long.parseLong(getFieldValue(vulnerableEntry, "hash"));
        final String cveNumber = getFieldValue(vulnerableEntry, "cveNumber");
        final String description = getFieldValue(vulnerableEntry, "description");
        try {
            vulnerabilities.getDependencies().add(new Dependency(headerType, cveNumber, dependency, description, cvssScore, hash));
        } catch (Exception e) {
            // Failed to parse values
            e.printStackTrace();
        }
    }

    private void addCDependency(final Vulnerabilities vulnerabilities, final String headerType, final String cdependencyEntry) {

        // Builds a threat Dependency from the entry and files it under its header type.
        final org.velriren.ee.commons.threat.Dependency dependency = new org.velriren.ee.commons.threat.Dependency();
        dependency.setFileName(getFieldValue(cdependencyEntry, "fileName"));
        dependency.setMd5sum(getFieldValue(cdependencyEntry, "md5sum"));
        dependency.setSha1sum(getFieldValue(cdependencyEntry, "sha1sum"));
        String description = getFieldValue(cdependencyEntry, "description");
        // Null values are written by toString() as "null", change to null
        if ("null".equals(description)) {
            description = null;
        }
        dependency.setDescription(description);
        dependency.setGroupId(getFieldValue(cdependencyEntry, "groupId"));
        dependency.setArtifactId(getFieldValue(cdependencyEntry, "artifactId"));
        dependency.setVersion(getFieldValue(cdependencyEntry, "version"));
        final String identifiersList = getListValue(cdependencyEntry, "identifiers");
        if (identifiersList != null) {
            // For "identifiers=[A [type=a, url=u], B [type=b]]", the list body is "A [type=a,
            // url=u], B [type=b". Splitting on "]," gives one piece per identifier, each read with
            // getFieldValue; the last piece has no ']', so its final value runs to the end.
            final String[] identifiers = identifiersList.split("],");
            for (String identifier : identifiers) {
                final Identifier parsedIdentifier = new Identifier(getFieldValue(identifier, "type"),
                                                                      getFieldValue(identifier, "value"),
                                                                      getFieldValue(identifier, "url"));
                // Confidence.valueOf throws for a missing or unknown name, which ends this entry
                // in parse's handler.
                parsedIdentifier.setConfidence(Confidence.valueOf(getFieldValue(identifier, "confidence")));
                parsedIdentifier.setDescription(getFieldValue(identifier, "description"));
                parsedIdentifier.setNotes(getFieldValue(identifier, "notes"));
                dependency.getIdentifiers().add(parsedIdentifier);
            }
        }
        // Each evidence block is cut out by the field that follows it, so this depends on the
        // order versionEvidence, productEvidence, vendorEvidence, description in the entry. A stop
        // marker that is not found makes substringBetween throw.
        dependency.setVersionEvidence(parseEvidenceCollection(substringBetween(cdependencyEntry,
                                                                               "versionEvidence=",
                                                                               ", productEvidence=")));
        dependency.setProductEvidence(parseEvidenceCollection(substringBetween(cdependencyEntry,
                                                                               "productEvidence=",
                                                                               ", vendorEvidence=")));
        dependency.setVendorEvidence(parseEvidenceCollection(substringBetween(cdependencyEntry, "vendorEvidence=", ", description=")));

        // Entries are grouped by header type, and the list for a type is created on first use.
        Map<String, List<org.velriren.ee.commons.threat.Dependency>> oDependencies = vulnerabilities.getODependencies();
        if (!oDependencies.containsKey(headerType)) {
            oDependencies.put(headerType, new ArrayList<org.velriren.ee.commons.threat.Dependency>());
        }
        oDependencies.get(headerType).add(dependency);
    }

    /**
     * Reads one evidence block: items of its "list=[...]" become Evidence objects, and items of
     * its "weightedStrings=[...]" become weighting strings.
     */
    private EvidenceCollection parseEvidenceCollection(final String evidenceCollectionValue) {
        final EvidenceCollection evidenceCollection = new EvidenceCollection();
        final String evidenceList = getListValue(evidenceCollectionValue, "list");
        if (evidenceList != null) {
            // Split the same way as identifiers: one piece per "]," and each field read with
            // getFieldValue.
            final String[] evidence = evidenceList.split("],");
            for (String evidenceEntry : evidence) {
                final Evidence evidenceValue = new Evidence();
                evidenceValue.setName(getFieldValue(evidenceEntry, "name"));
                evidenceValue.setSource(getFieldValue(evidenceEntry, "source"));
                evidenceValue.setValue(getFieldValue(evidenceEntry, "value"));
                evidenceValue.setConfidence(Confidence.valueOf(getFieldValue(evidenceEntry, "confidence")));
                evidenceCollection.getEvidence().add(evidenceValue);
            }
        }
        // Weighted strings end at the first ']' and are split on commas, then trimmed with blanks
        // dropped. So "weightedStrings=[a, b, ]" yields a and b, and "weightedStrings=[]" yields
        // nothing.
        final String weightedStrings = substringBetween(evidenceCollectionValue, "weightedStrings=[", "]");
        final String[] weights = weightedStrings.split(",");
        final List<String> weightingValues = new ArrayList<String>();
        for (String weight : weights) {
            if (weight.trim().length() > 0) {
                weightingValues.add(weight.trim());
            }
        }
        evidenceCollection.getWeighting().addAll(weightingValues);

        return evidenceCollection;
    }

    /**
     * Returns the text between the first start and the next stop after it. When stop is not found,
     * substring fails and the error is rethrown with the three inputs in its message.
     */
    private String substringBetween(final String str, final String start, final String stop) {
        try {
            final int startIndex = str.indexOf(start);
            final int startValue = startIndex + start.length();
            final int endIndex = str.indexOf(stop, startValue);
            return str.substring(startValue, endIndex);
        } catch (Exception e) {
            throw new RuntimeException("Error parsing:" + str + " start:" + start + " stop:" + stop, e);
        }
    }

    /**
     * Attack entries write the score as "score:" rather than "score=", hence the ':' separator. An
     * empty or missing score becomes 0.0, and a missing vulnerabilityHash is passed as null.
     */
    private void addAttack(final Vulnerabilities vulnerabilities, final String headerType, final String sourceCodeEntry) {
        final String type = getFieldValue(sourceCodeEntry, "type");
        final String actionTaken = getFieldValue(sourceCodeEntry, "actionTaken");
        final String url = getFieldValue(sourceCodeEntry, "url");
        final String paramName = getFieldValue(sourceCodeEntry, "paramName");
        final String paramValue = getFieldValue(sourceCodeEntry, "paramValue");
        final String validationRule = getFieldValue(sourceCodeEntry, "validation rule");
        final String vulnerabilityHash = getFieldValue(sourceCodeEntry, "vulnerabilityHash");
        final String scoreStr = extractValue(sourceCodeEntry, ':', "score");
        double score = 0.0;
        if (scoreStr != null && scoreStr.length() > 0) {
            // This parse runs outside the try, so malformed score text is handled by parse's
            // per-line catch instead.
            score = Double.parseDouble(scoreStr);
        }

        try {
            final Vulnerabilities.Attack attack = new Vulnerabilities.Attack(headerType, type, url, paramName, paramValue,
                    validationRule, actionTaken, score,
                    (vulnerabilityHash != null) ? Long.valueOf(Long.parseLong(vulnerabilityHash)) : null);
            attack.setEventDate(parseEventDate(sourceCodeEntry));
            vulnerabilities.getAttacks().add(attack);
        } catch (Exception e) {
            // Failed to parse values
            e.printStackTrace();
        }

    }

}
