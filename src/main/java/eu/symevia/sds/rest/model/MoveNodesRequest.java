package eu.symevia.sds.rest.model;

// Body of a move: the nodes to move into the target.
public class MoveNodesRequest {
    public Long[] nodeIds;
}
