package com.oblanix.gen3r8;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered by MainActivity behind the pro gate; the page calls none of its members. */
@CapacitorPlugin(name = "MicroQNetwork")
public class MicroQNetworkPlugin extends Plugin {}
