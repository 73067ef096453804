package es.zaltaren.sdk.v1;

import android.util.SparseArray;

import es.usc.citius.hipster.algorithm.Hipster;
import es.usc.citius.hipster.graph.GraphSearchProblem;
import es.usc.citius.hipster.graph.HashBasedHipsterGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class for calculating routes between two points
 *
 */
public class ZaltarenRouteCalculator {
	private PathGraphs graphs;
	private boolean suitableForWheelchairs;
	
	/**
	 * 
	 * @param route route points not indicating belonging floor must be provided (must be in the same floor)
	 * @return length of the route
	 */
	public static float distanceToGoal(ArrayList<Point2f> route)
	{
		// Sums the distances between consecutive points, and an empty or one-point route gives 0.
		// For example, (0,0), (3,4), (3,10) gives 5 + 6 = 11.
		float dist = 0;
		for (int i=1; i<route.size(); i++)
			dist+= Point2f.dist(route.get(i), route.get(i-1));
		return dist;
	}
	
	/**
	 * Avoid initialization from external apps
	 */
	protected final void setGraphs(PathGraphs graphs)
	{
		// Must be called before computeRoute or fitPositionToNearestPath, because both read graphs
		// without a null check.
		this.graphs = graphs;
	}
	
	/**
	 * Calculates the route between two locations, going from the path node nearest to the
	 * starting point to the path node nearest to the destination.
	 * 
	 * @param from starting point
	 * @param to destination point
	 * @param suitableForWheelchairs whether the accessible graph is used
	 * @return an array with the waypoints of the route ending in the destination point, or null if the graph is empty
	 *         or either point's floor has no path node near enough
	 */
    public ArrayList computeRoute(ZaltarenFloorPoint from, ZaltarenFloorPoint to, boolean suitableForWheelchairs)
    {
    	// Remembered so that fitPositionToNearestPath uses the same graph. Until computeRoute is
    	// first called it is false, so the normal graph is used.
    	this.suitableForWheelchairs = suitableForWheelchairs;
    	if (suitableForWheelchairs)
    	{
    		if (graphs.accessibleGraph.isEmpty())
    			return null;
    		return findPath(from, to, graphs.accessibleGraph.graph, graphs.accessibleGraph.nodes);
    	} else {
    		if (graphs.normalGraph.isEmpty())
    			return null;
    		return findPath(from, to, graphs.normalGraph.graph, graphs.normalGraph.nodes);
    	}
    }
    
    private static ArrayList findPath(ZaltarenFloorPoint from, ZaltarenFloorPoint to, HashBasedHipsterGraph<Integer,Integer> graph, SparseArray<PathGraphs.Node> nodes)
    {
        ArrayList<Integer> path = new ArrayList<Integer>();
    	
    	float dist;
    	// Only nodes on the matching floor and closer than 500 can be picked. The start and end
    	// nodes are chosen independently in one pass over all nodes.
    	float max_dist_init = 500;
    	float min_dist_to_idx = max_dist_init;
    	float min_dist_from_idx = max_dist_init;
    	int idx_from_node = -1; 
    	int idx_to_node = -1;
    	
    	for (int i=0; i<nodes.size(); i++)
    	{
    		int idNode = nodes.keyAt(i);
    		PathGraphs.Node node = nodes.get(idNode);
    		if (node.floorId == from.getFloor())
    		{
    			dist = Point2f.dist(node.center, from);
    			if (dist < min_dist_from_idx)
    			{
    				min_dist_from_idx = dist;
    				idx_from_node = idNode;
    			}
    		}
    		if (node.floorId == to.getFloor())
    		{
    			dist = Point2f.dist(node.center, to);
    			if (dist < min_dist_to_idx)
    			{
    				min_dist_to_idx = dist;
    				idx_to_node = idNode;
    			}
    		}
    	}
    	if (idx_from_node == -1 || idx_to_node == -1)
    		return null;
    	path.clear();
		// A* runs over edge costs from the start node to the end node. The first optimal path is
		// taken, listing node ids from start to end.
		path.addAll((List<Integer>) Hipster.createAStar(
		            GraphSearchProblem.startingFrom(idx_from_node).in(graph).takeCostsFromEdges().build())
		            .search(idx_to_node).getOptimalPaths().get(0));
		
		ArrayList<ZaltarenFloorPoint> route = new ArrayList<ZaltarenFloorPoint>();
		
		// Waypoints are node centres with their floors, and the from point itself is not added.
		for (int i=0; i<path.size(); i++)
			route.add(new ZaltarenFloorPoint((float)nodes.get(path.get(i)).center.x, (float)nodes.get(path.get(i)).center.y, nodes.get(path.get(i)).floorId));
		
		//Route ends in the destination point
		route.add(to);

		return route;
    }
    
    /**
     * Given an estimated position, it fits it to the nearest path node
     * 
     * @param location estimated position
     * @return the position of the nearest node in the same floor, or null if that floor has no node
     */
    public ZaltarenFloorPoint fitPositionToNearestPath(ZaltarenFloorPoint location)
    {
    	ZaltarenFloorPoint point;
    	if (suitableForWheelchairs)
    		point = findNearestPoint(location, graphs.accessibleGraph.nodes);
    	else
    		point = findNearestPoint(location, graphs.normalGraph.nodes);
    	
    	return point;
    }
    
    private static ZaltarenFloorPoint findNearestPoint(ZaltarenFloorPoint location, SparseArray<PathGraphs.Node> nodes)
    {
    	float dist;
    	// Uses the same 500 limit as findPath. The strict < keeps the first of equally near nodes,
    	// in ascending key order.
    	float max_dist_init = 500;
    	float min_dist_to_idx = max_dist_init;
    	int idx_to_node = -1;
    	
    	for (int i=0; i<nodes.size(); i++)
    	{
    		int idNode = nodes.keyAt(i);
    		PathGraphs.Node node = nodes.get(idNode);
    		if (node.floorId == location.getFloor())
    		{
    			dist = Point2f.dist(node.center, location);
    			if (dist < min_dist_to_idx)
    			{
    				min_dist_to_idx = dist;
    				idx_to_node = idNode;
    			}
    		}
    	}
    	if (idx_to_node == -1)
    	{
    		//No node is near enough in the given floor
    		return null;
    	}
    	else
    	{
    		return new ZaltarenFloorPoint((float)nodes.get(idx_to_node).center.x, (float)nodes.get(idx_to_node).center.y, nodes.get(idx_to_node).floorId);
    	}
    }
}
