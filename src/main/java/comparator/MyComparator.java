/*
 * Orders folders by name, ignoring case, for sorting lists of CFolder.
 */
package comparator;

import folders.CFolder;

import java.util.Comparator;

public class MyComparator {

	public static class AlphabeticalSort implements Comparator<CFolder> {
		@Override
		public int compare(CFolder a, CFolder b) {
			return a.getName().compareToIgnoreCase(b.getName());
		}
	}
}
