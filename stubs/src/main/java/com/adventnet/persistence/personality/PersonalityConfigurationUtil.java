// Stand-in for the maker's persistence framework (com.adventnet.persistence.personality): personalities are not read
// from configuration here; Persistence.getForPersonality follows the foreign keys of the schema.
package com.adventnet.persistence.personality;

import java.net.URL;

public class PersonalityConfigurationUtil {
    public static void initializePersonalityConfiguration(String moduleName, URL personalityConfFile) { }
}
