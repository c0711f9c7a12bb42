package com.dordeza.amazondevilstrianglefree;

import com.dordeza.DevilsTriangleIntegration;

public class DevilsTriangleActivity extends DevilsTriangleIntegration {
	// nothing to do here
}
