/*
 * Holds an organization id and passes data source, data set and field privilege queries to a
 * strategy; loadStrategy must be called before any query.
 */
package com.ixrotor.ngr.data;

import java.util.List;

public class Organization {
	private int orgId = -1;
	/**
	 * Stays null until loadStrategy runs, and each query method checks it first.
	 */
	private IStrategy strategy = null;

	public Organization(int orgId) {
		this.orgId = orgId;
	}

	protected int getOrgId() {
		return orgId;
	}

	protected void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	protected void loadStrategy(IStrategy strategy) {
		this.strategy = strategy;
	}

	public List queryDatasets(String datasource, int priv) throws Exception {
		if (strategy == null) {
			// Thrown as a checked Exception; queryOrgDataSets and queryOrgFields catch it and
			// return an empty list.
			throw new Exception("未加载权限策略");
		}
		return strategy.queryDatasets(orgId, datasource, priv);
	}

	public List queryDatasource(int priv) throws Exception {
		if (strategy == null) {
			throw new Exception("未加载权限策略");
		}
		return strategy.queryDatasource(orgId, priv);
	}

	public List queryFields(String datasource, String dataset, int priv)
			throws Exception {
		if (strategy == null) {
			throw new Exception("未加载权限策略");
		}
		return strategy.queryFields(orgId, datasource, dataset, priv);
	}
}
