package com.oblanix.gen3r8;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered by MainActivity; the page calls none of its members. */
@CapacitorPlugin(name = "TakeEnvironment")
public class TakeEnvironmentPlugin extends Plugin {}
