/*
 * Implementations receive both the parsed command line and the settings, so a pattern may draw on
 * either.
 */
package oracle.rat.tfa.tnt;

import java.util.Properties;

import org.apache.commons.cli.CommandLine;

/**
 * Turns options of the command line into the pattern of a search.
 */
public interface iParameterGenerator {

  String generateParameter(CommandLine cmd, Properties p);
}
