/*
 * Phases a ConsentManager passes through: fetching consent info, ready, form open, failed.
 */
package com.briberia.mobile.consent;

public enum ConsentLoadingState {
    LOADING,
    READY,
    SHOWING_FORM,
    ERROR;
}
