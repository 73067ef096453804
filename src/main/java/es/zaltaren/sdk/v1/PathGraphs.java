/*
 * Builds two weighted graphs of walkable points from one JSON map that has a nodes array and a
 * links array. Each graph loads the nodes first and then adds the links it accepts. NormalGraph
 * takes every link whose ends exist; AccessibleGraph takes only those whose accessible field is
 * missing or null. Same-floor links are split into extra nodes, so each graph owns its own node
 * table, and the two tables can differ in size. Loaded nodes are keyed by their JSON id, and extra
 * nodes by 5000 plus the table size when they are created.
 */
package es.zaltaren.sdk.v1;

import android.util.Log;
import android.util.SparseArray;

import es.usc.citius.hipster.graph.HashBasedHipsterGraph;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PathGraphs {

  protected final NormalGraph normalGraph;
  protected final AccessibleGraph accessibleGraph;

  protected PathGraphs(JSONObject json) {
    accessibleGraph = new AccessibleGraph(json);
    normalGraph = new NormalGraph(json);
  }

  static final class AccessibleGraph extends GraphBuilder {

    protected AccessibleGraph(JSONObject json) {
      super(json, new HashBasedHipsterGraph(), new SparseArray<Node>());
    }

    @Override
    protected final void loadLinks(JSONObject json) {
      // isNull is true both for a missing key and for JSON null, so any link with a non-null
      // accessible value is left out of this graph.
      addLinks(json, true);
    }
  }

  static final class NormalGraph extends GraphBuilder{

    protected NormalGraph(JSONObject json) {
      super(json, new HashBasedHipsterGraph(), new SparseArray<Node>());
    }

    @Override
    protected final void loadLinks(JSONObject json) {
      addLinks(json, false);
    }
  }

  static final class Node {
    protected Point2f center;
    protected int floorId;

    protected Node(float x, float y, int floor) {
      this.floorId = floor;
      this.center = new Point2f(x, y);
    }

    protected Node(JSONObject json) {
      try {
        // center is assigned before floor_id is read. A node missing only floor_id is kept with
        // floor 0, while one missing x or y keeps a null center and is skipped by loadNodes.
        this.center = new Point2f((float) json.getDouble("x"), (float) json.getDouble("y"));
        this.floorId = json.getInt("floor_id");
      } catch (JSONException e) {
        Log.e("Nodo", "" + e);
      }
    }

    @Override
    public final String toString() {
      return "Nodo{tag='Nodo', floor=" + this.floorId + ", centro=" + this.center + '}';
    }
  }

  abstract static class GraphBuilder {
    protected final HashBasedHipsterGraph graph;
    protected final SparseArray<Node> nodes;

    protected GraphBuilder(JSONObject json, HashBasedHipsterGraph graph, SparseArray<Node> sparseArray) {
      this.graph = graph;
      this.nodes = sparseArray;

      // loadLinks runs from this constructor, before any subclass constructor body, so an override
      // may use only graph and nodes. Nodes must be loaded first because each link is checked
      // against them.
      loadNodes(json);
      loadLinks(json);
    }

    protected abstract void loadLinks(JSONObject json) ;

    private void loadNodes(JSONObject json){
      try {
        JSONArray jArray = json.getJSONArray("nodes");

        for(int i = 0; i < jArray.length(); ++i) {
          // A repeated id replaces the earlier node. A bad entry stops loading, but earlier nodes
          // stay. A node whose coordinates failed to parse is left out.
          Node node = new Node(jArray.getJSONObject(i));
          if (node.center != null) this.nodes.put(jArray.getJSONObject(i).getInt("id"), node);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    protected final void addLinks(JSONObject json, boolean onlyAccessibleNull) {
      try {
        JSONArray jArray = json.getJSONArray("links");
        for (int i = 0; i < jArray.length(); i++) {
          // A link whose source or target is not in nodes is skipped.
          int linkSource = jArray.getJSONObject(i).getInt("source");
          int linkTarget = jArray.getJSONObject(i).getInt("target");
          if (this.nodes.get(linkSource) != null && this.nodes.get(linkTarget) != null
              && (!onlyAccessibleNull || jArray.getJSONObject(i).isNull("accessible"))) {
            this.connectNodes(linkSource, linkTarget);
          }
        }

      } catch (JSONException e) {
        Log.e("PathGraphNormal", "" + e);
      }
    }

    // Links on the same floor are split into intermediate nodes about every 1.5 units;
    // links between floors get a fixed weight.
    private void connectNodes(int source, int target) {
      // Distance 4 gives ceil(4 / 1.5) = 3 pieces of weight 4/3. Points 1..2 are placed stepping
      // from source toward target, and the last piece ends on target. Distances up to 1.5 get only
      // the direct edge.
      if (this.nodes.get(source).floorId == this.nodes.get(target).floorId) {
        float dx = (float) this.nodes.get(source).center.x - (float) this.nodes.get(target).center.x;
        float dy = (float) this.nodes.get(source).center.y - (float) this.nodes.get(target).center.y;
        float length = (float) Math.sqrt((dx * dx) + (dy * dy));
        // The direct edge weighs 99% of the distance, while the split chain adds up to the full
        // distance. A search that minimizes total weight therefore prefers the direct edge.
        this.graph.add(new Integer[]{source, target});
        this.graph.connect(source, target, length * 0.99f);
        float nodeLength = (float) Math.ceil(length / 1.5);
        float newNodeX = dx / nodeLength;
        float newNodeY = dy / nodeLength;
        int nodeIndex = source;
        float nodeWeight = length / nodeLength;
        if (nodeLength > 1.0f) {
          for (int i = 1; i < nodeLength; i++) {
            // With 12 loaded nodes and 2 already added, the next id is 5014. Each new id follows
            // the growing table size.
            int newNodeId = 5000 + this.nodes.size();
            this.nodes.put(newNodeId, new Node((float) this.nodes.get(source).center.x - (newNodeX * i), (float) this.nodes.get(source).center.y - (newNodeY * i), this.nodes.get(source).floorId));
            this.graph.add(new Integer[]{nodeIndex, newNodeId});
            this.graph.connect(nodeIndex, newNodeId, nodeWeight);
            nodeIndex = newNodeId;
          }
          // This line is inside the split branch, so it runs only when intermediate nodes exist,
          // and the chain ends on target.
          this.graph.connect(nodeIndex, target, nodeWeight);
        }
        return;
      }
      this.graph.add(new Integer[]{source, target});
      // Links between floors get no intermediate nodes and weigh 5 whatever their length.
      this.graph.connect(source, target, 5.0f);
    }

    protected final boolean isEmpty() {
      // The count includes intermediate nodes, and links play no part in it.
      return this.nodes.size() == 0;
    }
  }
}
