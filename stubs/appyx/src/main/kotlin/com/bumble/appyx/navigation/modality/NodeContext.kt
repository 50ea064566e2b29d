// Stand-in for Appyx 2 navigation (com.bumble.appyx 2.x is not served here): what a node is created with.
package com.bumble.appyx.navigation.modality

class NodeContext
