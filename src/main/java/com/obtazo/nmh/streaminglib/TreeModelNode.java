/*
 * Forms a tree of MediaItems, with each node's children in subNode and two state flags. Lookups
 * search either by id, returning the found node with its depth below the start node, or by title
 * among direct children. Nodes parcel recursively: the item, both flags, then the child list.
 */
package com.obtazo.nmh.streaminglib;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class TreeModelNode implements Parcelable {

	public MediaItem mediaData;

	public boolean isReady = false;
	public boolean isLoading = false;

	public List<TreeModelNode> subNode;

	public TreeModelNode(MediaItem data) {
		mediaData = data;
	}
	
	/**
	 * Copies fields by assignment, so this node and the source then share the same MediaItem and
	 * child list; changes to that list show in both.
	 */
	public void setSelf(TreeModelNode node) {
		this.mediaData = node.mediaData;
		this.isReady = node.isReady;
		this.isLoading = node.isLoading;
		this.subNode = node.subNode;
	}

	public TreeModelNode findNodeById(String id) {
		Pair<TreeModelNode, Integer> pair = getTreeModelNode(id);
		return pair != null ? pair.first : null;
	}

	public Pair<TreeModelNode, Integer> getTreeModelNode(String id) {
		return getTreeModelNodeInternal(this, id);
	}

	/**
	 * Checks the node itself (depth 0), then every direct child (depth 1), then recurses into
	 * children that have children, adding 1 to the depth found there. The first match in that
	 * order wins, and the result is null when nothing matches. Every visited node needs a non-null
	 * mediaData and id. Example: an id held by a grandchild is found inside the child's recursion
	 * at depth 1 and returned as depth 2.
	 */
	protected Pair<TreeModelNode, Integer> getTreeModelNodeInternal(TreeModelNode node, String id) {
		if (node != null) {
			if (node.mediaData.id.equals(id)) {
				return new Pair<TreeModelNode, Integer>(node, 0);
			}
			if (node.subNode != null) {
				for (TreeModelNode child : node.subNode) {
					if (child.mediaData.id.equals(id)) {
						return new Pair<TreeModelNode, Integer>(child, 1);
					}
				}
				for (TreeModelNode child : node.subNode) {
					if (child.subNode != null && child.subNode.size() > 0) {
						Pair<TreeModelNode, Integer> pair = getTreeModelNodeInternal(child, id);
						if (pair != null) {
							return new Pair<TreeModelNode, Integer>(pair.first, pair.second + 1);
						}
					}
				}

			}
		}

		return null;
	}

	/**
	 * Returns the first direct child whose item title equals subTitle exactly. Deeper levels are
	 * not searched. The result is null when there are no children or no match.
	 */
	public TreeModelNode getSubNode(String subTitle) {
		if (subNode != null) {
			for (TreeModelNode node : subNode) {
				if (node.mediaData != null && node.mediaData.title.equals(subTitle)) {
					return node;
				}
			}
		}

		return null;
	}

	public static final Parcelable.Creator<TreeModelNode> CREATOR = new Parcelable.Creator<TreeModelNode>() {

		@Override
		public TreeModelNode[] newArray(int size) {
			return new TreeModelNode[size];
		}

		@Override
		public TreeModelNode createFromParcel(Parcel source) {
			// Reads in writeToParcel's order: the item, then isReady and isLoading as ints where
			// any value above zero means true, then the children, which come back through this
			// same creator. subNode is non-null afterwards.
			TreeModelNode node = new TreeModelNode((MediaItem)source.readParcelable(MediaItem.class.getClassLoader()));
			node.isReady = source.readInt() > 0;
			node.isLoading = source.readInt() > 0;
			node.subNode = new ArrayList<TreeModelNode>();
			source.readList(node.subNode, TreeModelNode.class.getClassLoader());
			return node;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mediaData, flags);
		dest.writeInt(isReady ? 1 : 0);
		dest.writeInt(isLoading ? 1 : 0);
		dest.writeList(subNode);
	}
}
