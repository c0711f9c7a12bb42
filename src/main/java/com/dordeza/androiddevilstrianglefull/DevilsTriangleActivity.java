package com.dordeza.androiddevilstrianglefull;

import com.dordeza.DevilsTriangleIntegration;

public class DevilsTriangleActivity extends DevilsTriangleIntegration {
	// nothing to do here
}
