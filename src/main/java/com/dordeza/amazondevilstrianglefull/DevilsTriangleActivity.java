/*
 * Makes this package's launch activity the shared DevilsTriangleIntegration activity, adding
 * nothing of its own.
 */
package com.dordeza.amazondevilstrianglefull;

import com.dordeza.DevilsTriangleIntegration;

public class DevilsTriangleActivity extends DevilsTriangleIntegration {

}
