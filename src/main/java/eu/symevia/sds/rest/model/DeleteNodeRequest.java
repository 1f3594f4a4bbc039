package eu.symevia.sds.rest.model;

// Body of a deletion: the nodes to delete.
public class DeleteNodeRequest {
    public Long[] nodeIds;
}
