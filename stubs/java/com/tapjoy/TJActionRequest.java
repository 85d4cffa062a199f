// Stand-in for the Tapjoy SDK's action request (purchase or reward asked for by content).
package com.tapjoy;

public interface TJActionRequest {
}
