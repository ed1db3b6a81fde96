// Stand-in for com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType.
package com.etiennelawlor.quickreturn.library.enums;

/**
 * Only FOOTER here; the real enum also offers HEADER, BOTH and other types.
 */
public enum QuickReturnViewType {
    FOOTER
}
