package com.mivorio.dev645423.app654753;

/**
 * Base of the home screen: a top-level screen with a toolbar and no parent.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
