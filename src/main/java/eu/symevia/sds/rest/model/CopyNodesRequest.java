package eu.symevia.sds.rest.model;

// Body of a copy: the nodes to copy into the target.
public class CopyNodesRequest {
    public Long[] nodeIds;
}
