package com.dordeza.androiddevilstrianglefree;

import com.dordeza.DevilsTriangleIntegration;

public class DevilsTriangleActivity extends DevilsTriangleIntegration {
	// nothing to do here
}
