// Stand-in for the maker's persistence framework (com.adventnet.db.persistence.metadata): the holder class of the data dictionary; callers only use it as a class to look up resources.
package com.adventnet.db.persistence.metadata;

public class DataDictionary {
}
