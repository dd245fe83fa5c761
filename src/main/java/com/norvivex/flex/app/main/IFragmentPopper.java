/*
 * Lets a caller ask its implementer to pop the current fragment.
 */
package com.norvivex.flex.app.main;

public interface IFragmentPopper {
    void popFragment();
}
