/*
 * Callback interface with two hooks, each taking a node and its depth.
 */
package com.telrenix.contrast.org.jsoup.select;

import com.telrenix.contrast.org.jsoup.nodes.Node;

public interface NodeVisitor {
    public void head(Node node, int depth);
    public void tail(Node node, int depth);
}
