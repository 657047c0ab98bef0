/*
 * Lists the screens that MainAppNavHost switches between, starting at LOADING.
 */
package com.quatemex.kids

enum class ScreenState {
    LOADING,
    ONBOARDING,
    CHILD_HOME,
    PARENT_SETTINGS
}
