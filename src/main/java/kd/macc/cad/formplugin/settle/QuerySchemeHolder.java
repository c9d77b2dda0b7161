/*
 * Keeps saved query schemes for a dynamic form. It lists the schemes visible to the current user,
 * application and accounting orgs in a scheme entry grid, and copies a chosen scheme's stored
 * values back onto the form. A scheme is stored as a JSON string that wraps the serialized form
 * data entity and the selected row indexes of each entry grid; toJson writes it, and
 * toDynamicObject and selectEntryRows read it back. Saving takes a distributed lock on form id
 * plus scheme name, checks that the name is unique, runs the save operation, then clears the
 * default flag on the other schemes. The page cache carries state between requests: the "isinit"
 * marker, the add-scheme marker and the initial form snapshot that resetScheme restores.
 */
package kd.macc.cad.formplugin.settle;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.sdk.macc.cad.extpoint.ISettleSchemeListModifyPlugin;

/**
 * 查询方案管理器
 */
public class QuerySchemeHolder {

	private final static Log logger = LogFactory.getLog(QuerySchemeHolder.class);
	// 方案
	private final static String SCHEME_ENTITY = "cad_query_scheme";

	// 页面动态表单ID
	private final String formId;
	// 当前页面
	private IFormView view;

	/**
	 * 是否在添加方案状态
	 */
	private boolean isAddScheme = false;

	/**
	 * 添加方案缓存key
	 */
	private static final String IS_ADD_SCHEME_CACHE_KEY = "isAddSchemeCacheKey";

	// 动态表单字段与主键字段对应
	private String schemeEntryKey = "scheme_entry";
	/**
	 * Keys of the scheme entry grid columns: scheme id, scheme name and default flag.
	 */
	private String schemeIdField_entry = "schemeid_entry";
	private String schemeNameField_entry = "schemename_entry";

	/**
	 * isDefaultField_set and schemeNameField_set are the header fields where the user edits the
	 * current scheme's default flag and name; saveScheme and buildSchemeDyc read them.
	 */
	private String schemeIsdefaultField_entry = "isdefaultscheme_entry";
	private String isDefaultField_set = "isdefault_set";
	private String schemeNameField_set = "schemename_set";

	/**
	 * Header field showing whether the loaded scheme is preset; setScheme fills it.
	 */
	private String preset_set = "preset_set";

	/**
	 * Control key refreshed after scheme values are copied onto the form.
	 */
	private String filter_split = "filtersplit";


	/**
	 * Entity keys skipped when entry rows are copied onto the form; setDbValue2FomValue adds the
	 * main entity and the scheme entry before each copy.
	 */
	private Set<String> removeEntities = new HashSet<>(16);

	// 缓存字段key--------------------------------------------------
	private final static String INIT_SCHEMESTR_CACHE = "initschemestr";

	// 字段
	private static final String CUST_FILTERS = "custfilters";
	// 当前分录选中项
	private static final String CUST_SELECTROWS = "custselectrows";
	/** 成本账簿 **/
	private static final String COST_ACCOUNT = "costaccount";


	/**
	 * formId is the extend name of the form's own data entity type. It is stored as each scheme's
	 * formid and used to look up the form metadata when a scheme is deserialized.
	 */
	public QuerySchemeHolder(IFormView view) {
		this.view = view;
		DynamicObject dataEntityDyc = this.view.getModel().getDataEntity(true);
		this.formId = dataEntityDyc.getDataEntityType().getExtendName();
	}

	/**
	 * 初始化 查询方案
	 */
	public void initSchemesList() {
		// 查询当前用户的可用方案列表
		Set<Long> schemeIds = this.getSchemeDycsByUser();
		// Loads only the ids gathered by getSchemeDycsByUser, sorted so default schemes come first
		// and preset ones next.
		QFilter filter = new QFilter("id", "in", schemeIds);
		DynamicObject[] schemeDycs =
				BusinessDataServiceHelper.load(SCHEME_ENTITY, "id,name,isdefault,schemestr", filter.toArray(), "isdefault desc,preset desc");
		// 有方案时, 用默认步骤行初始化表单
		if (schemeDycs != null && schemeDycs.length > 0) {
			// When at least one scheme exists, the form is reset from a blank object with default
			// step rows: seq 1 to 5 and stepname 10, 20, 30, 40, 50. For app "cal" step 2 is left
			// out, giving four rows with stepname 10, 30, 40 and 50.
			String appId = this.view.getFormShowParameter().getAppId();
			DynamicObjectType type = EntityMetadataCache.getDataEntityType(this.formId);
			DynamicObject dynamicObject = new DynamicObject(type);
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			for (int i = 1; i <= 5; i++) {
				if (! "cal".equals(appId) || i != 2) {
					DynamicObject dynamicObjectDefault = entryentity.addNew();
					dynamicObjectDefault.set("seq", i);
					dynamicObjectDefault.set("stepname", Integer.valueOf(i + "0"));
				}
			}
			this.setDbValue2FomValue(dynamicObject);
		}

		// The fields must be added in the same order as the values in each addRow array: id, name,
		// default flag.
		TableValueSetter vs = new TableValueSetter();
		vs.addField(this.schemeIdField_entry);
		vs.addField(this.schemeNameField_entry);
		vs.addField(this.schemeIsdefaultField_entry);

		if (schemeDycs != null) {
			for (DynamicObject item : schemeDycs) {
				// Each scheme becomes one grid row. Because of the load order, a default scheme,
				// if any, lands in row 0.
				Object schemeId = item.getLong("id");
				Object schemeName = item.get("name");
				Object isdefaultScheme = item.getString("isdefault");
				vs.addRow(new Object[] { schemeId, schemeName, isdefaultScheme });
			}
		}

		this.view.getModel().beginInit();
		// 先删除
		this.view.getModel().deleteEntryData(this.schemeEntryKey);
		int rowCount = vs.getCount();
		// Batch creation is skipped when there are no schemes; the grid is then left empty.
		if (rowCount != 0) {
			((AbstractFormDataModel) this.view.getModel()).batchCreateNewEntryRow(this.schemeEntryKey, vs);
		}
		this.view.getModel().endInit();
		this.view.updateView(this.schemeEntryKey);
	}

	/**
	 * 方案列表，默认选择第一个作为方案
	 *
	 */
	public void setDefaultScheme() {
		// "isinit" is absent only until the first successful pass. Storing it afterwards means
		// later calls leave the user's selection alone.
		String isInit = (String) this.view.getPageCache().get("isinit");
		int entryRowCount = this.view.getModel().getEntryRowCount(this.schemeEntryKey);

		if (isInit == null && entryRowCount >= 1) {
			EntryGrid entryGrid = this.view.getControl(this.schemeEntryKey);


			// Row 0 is the first scheme in the load order, so a default scheme is the one
			// selected.
			entryGrid.selectRows(0);

			// 只在初始化时选中.
			this.view.getPageCache().put("isinit", "");

			// 将选中的数据缓存
			DynamicObject formDataEntityDyc = this.view.getModel().getDataEntity(true);

			// Snapshot of the form right after the initial selection. resetScheme and addScheme
			// restore the form from this cached string.
			String schemeStr = toJson(formDataEntityDyc);
			this.view.getPageCache().put(INIT_SCHEMESTR_CACHE, schemeStr);
		}
	}

	/**
	 * 保存方案
	 *
	 * @return 保存后的方案DYC
	 */
	public DynamicObject saveScheme() {
		// Works on the currently selected scheme row. The row's id, the add-scheme marker and the
		// edited name together decide whether to update that scheme or create a new one.
		DynamicObject formDataEntityDyc = this.view.getModel().getDataEntity(true);
		int currentRow = this.view.getModel().getEntryCurrentRowIndex(this.schemeEntryKey);
		Object selSchemeId = this.view.getModel().getValue(this.schemeIdField_entry, currentRow);
		// 主键为0或者空为新增,否则为修改.
		boolean isNew = selSchemeId == null ||selSchemeId.equals(0L) || this.view.getPageCache().get(IS_ADD_SCHEME_CACHE_KEY) != null;

		// Renaming counts as "save as": with entry name "A" and header name "B", a new scheme "B"
		// is created and "A" is left untouched.
		String setSchemeName = formDataEntityDyc.getString(this.schemeNameField_set);
		Object entrySchemeName = this.view.getModel().getValue(this.schemeNameField_entry, currentRow);

		// 如果设置表格的方案名称与分录中的方案名称不一致，则按新增处理
		if (!setSchemeName.equals(entrySchemeName)) {
			isNew = true;
		}

		// 初始化方案DYC（分录中选中的方案名称）
		DynamicObject schemeDyc = this.buildSchemeDyc(selSchemeId, isNew);

		//加并发锁
		String lockKey = this.formId + schemeDyc.getString("name");
		// The lock is keyed on formId plus scheme name, so concurrent saves of the same name on
		// the same form cannot interleave the duplicate check and the save. Try-with-resources
		// releases it even when the check throws.
		try (final DLock lock = DLock.create(lockKey,"cad-formplugin-QuerySchemeHolder");){
			lock.lock();
			//校验方案名称在formId, appId下是否已存在
			this.checkHasSameNameScheme(schemeDyc);
			//调用方案保存的操作
			this.invokeSaveScheme(new DynamicObject[] { schemeDyc });
		}

		// 如果这个设置为默认方案,将别人的设置为不是默认方案.
		if (schemeDyc.getBoolean("isdefault")) {
			// Runs after the save succeeds, so other schemes lose their default flag only if this
			// one was actually stored as default.
			this.setOtherSchemeNotDefault(schemeDyc.getPkValue());
		}

		// 如果不是新的的话,先删除,后插入
		if (!isNew) {
			// An edited scheme's old row is removed here and re-added at the top below, so the
			// list shows it in its new position.
			this.view.getModel().deleteEntryRow(this.schemeEntryKey, currentRow);
		}

		// 默认置顶
		int index;
		DynamicObjectCollection formSchemeDycs = formDataEntityDyc.getDynamicObjectCollection(this.schemeEntryKey);
		// Insert position: an empty grid gets a new row at index 0. Otherwise the row goes to
		// index 0, or to index 1 when row 0 is still a default scheme, which keeps a default
		// scheme on top. A scheme saved as default has already cleared the others' flags, so it
		// lands at 0.
		if (formSchemeDycs.isEmpty()) {
			// 创建新的分录
			index = this.view.getModel().createNewEntryRow(this.schemeEntryKey);
		} else {
			if (! ((DynamicObject) formSchemeDycs.get(0)).getBoolean(this.schemeIsdefaultField_entry)) {
				index = 0;
			} else {
				index = 1;
			}
			// 在设定的位置插入分录
			this.view.getModel().insertEntryRow(this.schemeEntryKey, index);
		}

		this.view.getModel().setValue(this.schemeNameField_entry, schemeDyc.get("name"), index);
		this.view.getModel().setValue(this.schemeIsdefaultField_entry, schemeDyc.get("isdefault"), index);
		this.view.getModel().setValue(this.schemeIdField_entry, schemeDyc.getPkValue(), index);

		// 分录选中当前新增的的数据
		EntryGrid entryGrid = this.view.getControl(this.schemeEntryKey);
		entryGrid.selectRows(index);
		// Leaving add mode here makes the next save of this row an update.
		this.view.getPageCache().remove(IS_ADD_SCHEME_CACHE_KEY);
		// 重置修改状态
		this.view.getModel().setDataChanged(false);

		return schemeDyc;
	}

	/**
	 * 检查方案名称在formId, appId下是否已被其他方案使用.
	 * @param schemeDyc 输入确定的方案实体dyc
	 *
	 */
	private void checkHasSameNameScheme(DynamicObject schemeDyc) {
		// Uniqueness is scoped to form, name and application. The scheme's own id is excluded so
		// that re-saving an existing scheme does not collide with itself.
		QFilter formIdFilter = new QFilter("formid", "=", this.formId);
		QFilter nameFilter = new QFilter("name", "=", schemeDyc.getString("name"));
		QFilter appnumFilter = new QFilter("appnum", "=", schemeDyc.getString("appnum"));
		QFilter idFilter = new QFilter("id", "!=", schemeDyc.getPkValue());
		boolean isHasSameNameScheme = QueryServiceHelper.exists(SCHEME_ENTITY, new QFilter[] { formIdFilter, nameFilter, appnumFilter, idFilter });
		if (isHasSameNameScheme) {
			String msg = ResManager.loadKDString("保存方案失败，%s: “名称” 重复或已被其他用户使用。",
					"QuerySchemeHolder_0","macc-cad-formplugin");
			msg = String.format(msg, schemeDyc.getString("name"));
			throw new KDBizException(msg);
		}
	}

	/**
	 * 调用方案保存的操作
	 * @param schemeDycs 方案保存实体Dyc
	 */
	private void invokeSaveScheme(DynamicObject[] schemeDycs) {
		// Runs the "save" operation with the variable "ishasright" set to "true" in the operate
		// option.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		OperationResult result =
				OperationServiceHelper.executeOperate("save", SCHEME_ENTITY, schemeDycs, option);
		// The failure message is built from each error or validation message; when there are none,
		// the result's general message is used instead.
		List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
		if (!result.isSuccess()) {
			StringBuilder msg = new StringBuilder();
			msg.append(ResManager.loadKDString("保存方案失败。", "QuerySchemeHolder_1","macc-cad-formplugin"));
			for (IOperateInfo error : errors) {
				OperateInfo operror = (OperateInfo) error;
				msg.append(operror.getMessage()).append('\n');
			}
			if (errors.isEmpty()) {
				msg.append(result.getMessage()).append('\n');
			}
			throw new KDBizException(msg.toString());
		}

	}

	/**
	 * New schemes get a fresh entity. Existing ones are reloaded by id and fall back to a fresh
	 * entity when the id no longer exists. The current form state is then serialized into
	 * schemestr_tag.
	 */
	private DynamicObject buildSchemeDyc(Object selSchemeId, boolean isNew) {
		DynamicObject formDataEntityDyc = this.view.getModel().getDataEntity(true);

		String name = formDataEntityDyc.getString(this.schemeNameField_set);
		DynamicObject schemeDyc;
		if (isNew) {
			schemeDyc = this.createSchemeDyc(name);
		} else {
			// 根据ID重新获取
            DynamicObject[] schemeDycs =
                    BusinessDataServiceHelper.load(new Object[] {selSchemeId}, EntityMetadataCache.getDataEntityType(SCHEME_ENTITY));
			if (schemeDycs.length > 0) {
				schemeDyc = schemeDycs[0];
			} else {
				schemeDyc = this.createSchemeDyc(name);
			}
		}

		// 转成Json
		String schemeStr = this.toJson(formDataEntityDyc);

		// 保存字段
		schemeDyc.set("name", formDataEntityDyc.get(this.schemeNameField_set));
		schemeDyc.set("formid", this.formId);
		schemeDyc.set("modifier", RequestContext.get().getCurrUserId());
		// Only entities that came from the database get a new modifytime; fresh entities already
		// have it from createSchemeDyc.
		if (schemeDyc.getDataEntityState().getFromDatabase()) {
			schemeDyc.set("modifytime", new Date());
		}
		schemeDyc.set("schemestr_tag", schemeStr);
		schemeDyc.set("appnum", this.view.getFormShowParameter().getAppId());

		// allowupdate and apporg are copied from the form only when an existing scheme is updated.
		if (! isNew) {// 修改
			schemeDyc.set("allowupdate", formDataEntityDyc.getString("allowupdate"));
			schemeDyc.set("apporg", formDataEntityDyc.get("apporg"));
		}

		if (! this.isDefaultField_set.isEmpty()) {// 替换掉默认值
			schemeDyc.set("isdefault", formDataEntityDyc.getBoolean(this.isDefaultField_set));
		}
		return schemeDyc;
	}

	/**
	 * 删除当前选中方案
	 */
	public void deleteScheme() {
		// Only the first selected row is deleted. With no selection, nothing happens.
		EntryGrid entryGrid = this.view.getControl(this.schemeEntryKey);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length < 1) {
			return;
		}

		int currentRow = selectRows[0];
		Long schemeId = (Long) this.view.getModel().getValue(this.schemeIdField_entry, currentRow);
		// The grid row is removed first, then the stored scheme is deleted by its id.
		this.view.getModel().deleteEntryRow(this.schemeEntryKey, currentRow);
		DeleteServiceHelper.delete(SCHEME_ENTITY, new QFilter[] { new QFilter("id", "=", schemeId) });
	}

	/**
	 * 添加方案: 清空选中项并重置方案.
	 */
	public void addScheme() {
		// Clearing the selection plus the add-scheme marker makes the next saveScheme create a new
		// scheme. Setting isAddScheme before resetScheme makes the copy use field default values.
		this.isAddScheme = true;
		EntryGrid entryGrid = this.view.getControl(this.schemeEntryKey);
		entryGrid.selectRows(-1);
		this.resetScheme();
		this.view.getPageCache().put(IS_ADD_SCHEME_CACHE_KEY, "");
	}

	/**
	 * 重置方案: 按初始化时缓存的方案串重新赋值表单.
	 */
	public void resetScheme() {
		// Restores the form from the snapshot cached by setDefaultScheme. If nothing is cached,
		// toDynamicObject builds a blank object with default step rows.
		this.isAddScheme = true;
		String filterSchemeStr = this.view.getPageCache().get(INIT_SCHEMESTR_CACHE);
		DynamicObject dbFormDataDyc =toDynamicObject(filterSchemeStr);
		this.setDbValue2FomValue(dbFormDataDyc);
		this.view.updateView(this.filter_split);

	}

	/**
	 * 创建scheme 实体(初始化部分字段)
	 */
	private DynamicObject createSchemeDyc(String name) {
		// The id comes from DB.genLongId before saving, so the new scheme already has a primary
		// key for the duplicate-name check, the default update and the grid row. The number is a
		// generated string id.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(SCHEME_ENTITY);
		DynamicObject schemeDyc = new DynamicObject(dataEntityType);
		Date now = new Date();
		schemeDyc.set("number", ID.genStringId());
		schemeDyc.set("creator", RequestContext.get().getCurrUserId());
		schemeDyc.set("createtime", now);
		schemeDyc.set("modifytime", now);
		schemeDyc.set("status", "C");
		schemeDyc.set("enable", "1");
		schemeDyc.set("id", DB.genLongId(dataEntityType.getAlias()));
		return schemeDyc;
	}

	/**
	 * 置其他方案为未默认方案
	 * @param selSchemeId 选中的方案ID
	 */
	private void setOtherSchemeNotDefault(Object selSchemeId) {

		// 遍历所有方案,如果是默认方案,就将其设置为False
		int entryRowCount = this.view.getModel().getEntryRowCount(this.schemeEntryKey);
		// Walks the grid rows rather than the database. Each row flagged default whose id differs
		// from the saved scheme is unflagged on screen and collected for the database update.
		Set<Object> schemeIds = new HashSet<>(entryRowCount);
		for (int i = 0; i < entryRowCount; i++) {
			Object schemeId = this.view.getModel().getValue(this.schemeIdField_entry, i);
			if (((Boolean) this.view.getModel().getValue(this.schemeIsdefaultField_entry, i)).booleanValue()
					&& ! schemeId.equals(selSchemeId)) { // 需要设置不是默认方案

				schemeIds.add(schemeId);
				// 界面分录取消默认方案
				this.view.getModel().setValue(this.schemeIsdefaultField_entry, Boolean.FALSE, i);
				this.view.updateView(this.schemeIsdefaultField_entry, i);
			}
		}

		// The collected schemes are reloaded, unflagged and written with SaveServiceHelper.save
		// directly, without running the save operation.
		DynamicObject[] otherSchemeDycs =
				BusinessDataServiceHelper.load(schemeIds.toArray(), EntityMetadataCache.getDataEntityType(SCHEME_ENTITY));
		for (DynamicObject ohterSchemeDyc : otherSchemeDycs) {
			ohterSchemeDyc.set("isdefault", Boolean.FALSE);
		}

		SaveServiceHelper.save(otherSchemeDycs);
	}

	/**
	 * 查询单个方案
	 *
	 * @param schemeId 方案ID
	 * @return 方案实体数据包
	 */
	public DynamicObject getScheme(Long schemeId) {
		return BusinessDataServiceHelper.loadSingle(schemeId, SCHEME_ENTITY, "id,name,isdefault,schemestr_tag,preset,creator,apporg,allowupdate");
	}

	/**
	 * The result is the union of three queries: the user's own non-preset schemes, all preset
	 * schemes, and schemes assigned to the user's current accounting orgs. Each query is limited
	 * to this form and application, and the set removes duplicate ids. Each DataSet is closed
	 * after it is read.
	 */
	private Set<Long> getSchemeDycsByUser() {
		Set<Long> schemeIds = new HashSet<>(10);
		QFilter filter = new QFilter("formid", "=", this.formId);

		filter.and(new QFilter("creator", "=", RequestContext.get().getCurrUserId()));
		filter.and(new QFilter("appnum", "=", this.view.getFormShowParameter().getAppId()));
		filter.and(new QFilter("preset", "=", false));

		// 查询基础方案
		DataSet ds =
				QueryServiceHelper.queryDataSet("schemeHolder", SCHEME_ENTITY, "id", new QFilter[] { filter },  null);
		for (Row row : ds) {
			schemeIds.add(row.getLong("id"));
		}
		ds.close();

		// 查询预设方案
		QFilter presetf = new QFilter("preset", "=", true);
		presetf.and(new QFilter("formid", "=", this.formId));
		presetf.and(new QFilter("appnum", "=", this.view.getFormShowParameter().getAppId()));
		ds = QueryServiceHelper.queryDataSet("schemeHolder", SCHEME_ENTITY, "id", new QFilter[] { presetf }, null);
		for (Row row : ds) {
			schemeIds.add(row.getLong("id"));
		}
		ds.close();

		// 查询适用组织方案
		List<Long> acctOrgs = OrgHelper.getCurrAccountOrg("cad_settlescheme", this.view.getFormShowParameter().getAppId());
		QFilter apporgQf = new QFilter("apporg.fbasedataid", "in", acctOrgs);
		apporgQf.and("formid", "=", this.formId);
		apporgQf.and(new QFilter("appnum", "=", this.view.getFormShowParameter().getAppId()));
		ds = QueryServiceHelper.queryDataSet("schemeHolder", SCHEME_ENTITY, "id", new QFilter[] { apporgQf }, null);
		for (Row row : ds) {
			schemeIds.add(row.getLong("id"));
		}
		ds.close();

		// 成本工作台-通过插件修改可以显示的方案列表
		PluginProxy<ISettleSchemeListModifyPlugin> pluginProxy = PluginProxy.create(null, ISettleSchemeListModifyPlugin.class,
				"MACC_CAD_SETTLE_SCHEMELIST_MOD", null);
		// Extension plugins receive the same mutable set and may add or remove ids in place. The
		// method returns the set after they run, and each plugin's run time is logged.
		pluginProxy.callReplace(proxyObj -> {
			ISettleSchemeListModifyPlugin plugin = (ISettleSchemeListModifyPlugin) proxyObj;
			long start = System.currentTimeMillis();
			logger.info("成本工作台-修改展示的月结方案列表：插件类-{}开始执行", ((Object) plugin).getClass().getName());
			plugin.settleSchemeListModify(schemeIds);
			logger.info("成本工作台-修改展示的月结方案列表：插件类-{}结束执行，耗时：{}", ((Object) plugin).getClass().getName(), System.currentTimeMillis() - start);
			return null;
		});

		return schemeIds;
	}

	/**
	 * 根据行下标从数据库加载查询方案，加载到表单
	 *
	 * @param row 行下标
	 */
	public void setScheme(int row) {
		// The row's id is cast straight to Long. The data-changed flag is cleared afterwards so
		// that loading a scheme does not count as an unsaved edit.
		Long schemeId = (Long) this.view.getModel().getValue(this.schemeIdField_entry, row);
		this.setScheme(schemeId);
		// 重置修改状态
		this.view.getModel().setDataChanged(false);
	}

	/**
	 * 根据方案ID从数据库加载，赋值到界面.加载到表单 最主要.
	 *
	 * @param schemeId 方案ID
	 */
	public void setScheme(Long schemeId) {
		// Null or 0 means no stored scheme (getCurSchemeId returns 0 for an empty row), so nothing
		// is loaded.
		if (schemeId == null || schemeId.equals(0L)) {
			return;
		}

		DynamicObject schemeDyc = this.getScheme(schemeId);
		if (schemeDyc == null) {
			return;
		}

		// 数据库字符串转成动态对象
		String filterSchemeStr = schemeDyc.getString("schemestr_tag");
		DynamicObject dbFormDataDyc =toDynamicObject(filterSchemeStr);
		this.setDbValue2FomValue(dbFormDataDyc);
		this.view.updateView(this.filter_split);

		// 此三个字段不赋值到动态对象中
		this.view.getModel().setValue(this.schemeNameField_set, schemeDyc.get("name"));
		this.view.getModel().setValue(this.isDefaultField_set, schemeDyc.get("isdefault"));
		this.view.getModel().setValue(this.preset_set, schemeDyc.get("preset"));
		this.view.getModel().setValue(COST_ACCOUNT,dbFormDataDyc.get(COST_ACCOUNT));
		this.view.getModel().setValue("apporg", schemeDyc.get("apporg"));
		this.view.getModel().setValue("allowupdate", schemeDyc.get("allowupdate"));
		this.view.getModel().setValue("creator", schemeDyc.get("creator"));
		this.view.updateView(COST_ACCOUNT);
		this.view.updateView("apporg");

		// Loading a stored scheme leaves add mode, so a following save updates it.
		this.view.getPageCache().remove(IS_ADD_SCHEME_CACHE_KEY);

		// Row selections are restored last, after setDbValue2FomValue has rebuilt the entry rows
		// they refer to.
		this.selectEntryRows(filterSchemeStr);
	}

	/**
	 * 获取当前分录选中ID
	 *
	 * @return scheme id
	 */
	public Long getCurSchemeId() {
		// Returns 0 instead of null when the current row has no scheme id.
		int currentRow = this.view.getModel().getEntryCurrentRowIndex(this.schemeEntryKey);
		Object curSchemeId = this.view.getModel().getValue(this.schemeIdField_entry, currentRow);
		if (curSchemeId == null) {
			curSchemeId = Long.valueOf(0L);
		}
		return ((Long) curSchemeId).longValue();
	}

	/**
	 * 将数据库方案的值赋值到当前表单的动态对象中.
	 */
	private void setDbValue2FomValue(DynamicObject dbFormDataDyc) {

		// Header fields are copied first through the root control at index 0. Then each entry
		// entity is rebuilt row by row.
		MainEntityType newFormDataEntityType = this.view.getModel().getDataEntityType();

		FormRoot rootControl = (FormRoot) this.view.getRootControl();

		setDbValue2FomValue(rootControl, dbFormDataDyc, newFormDataEntityType, 0);


		// 处理单据体----------------------
		this.view.getModel().beginInit();

		Map<String, EntityType> allEntities = newFormDataEntityType.getAllEntities();

		removeEntities.add(this.formId);
		removeEntities.add(this.schemeEntryKey);

		for (Map.Entry<String, EntityType> item : allEntities.entrySet()) {
			String key = item.getKey();
			// The main entity, the scheme list entry and subentryentity are skipped. The scheme
			// list must survive a scheme load, and subentryentity is handled as a field in the row
			// copy.
			if (removeEntities.contains(key) || "subentryentity".equals(key)){ // 排除主实体、方案分录和子单据体
				continue;
			}

			DynamicObjectCollection dbEntryDycs = dbFormDataDyc.getDynamicObjectCollection(key);

			// Rows are cleared before the empty check, so a stored empty entry also empties the
			// grid on the form.
			this.view.getModel().deleteEntryData(key);

			if (dbEntryDycs.isEmpty()) {
				continue;
			}
			// 批量创建分录行
			this.view.getModel().batchCreateNewEntryRow(key, dbEntryDycs.size());

			// Row i of the stored entry is copied into grid row i, limited to fields that have an
			// editor inside that entry's control.
			for (int i = 0; i < dbEntryDycs.size(); i++) { // 根据单据体大小创建相应的行数据.
				//每一行字段赋值
				setDbValue2FomValue((Container) this.view.getControl(key),(DynamicObject) dbEntryDycs.get(i), (DynamicObjectType) item.getValue(), i);
			}
		}
		this.view.getModel().endInit();
	}

	/**
	 * 将指定容器下的控件对应的字段赋值
	 *
	 * @param container 容器，如页面主容器或分录控件本身
	 * @param dbFormDataDyc 数据包
	 * @param newFormDataEntityType 实体元数据  数据参数.
	 * @param index 实体的索引
	 */
	private void setDbValue2FomValue(Container container, DynamicObject dbFormDataDyc,
                                     DynamicObjectType newFormDataEntityType, int index) {
		// 控件.
		Set<String> keySet = new HashSet<>(16);
		// Only fields with an editor inside this container are copied, and only when the stored
		// object's type also has that property. Other stored values are ignored.
		this.initFilterFieldKeySet(keySet, container);

		DataEntityPropertyCollection dbProps = dbFormDataDyc.getDynamicObjectType().getProperties();

		// 遍历单据上的字段,将字段赋值.
		for (IDataEntityProperty formProps : newFormDataEntityType.getProperties()) {
			if (keySet.contains(formProps.getName()) && dbProps.containsKey(formProps.getName())) { // 当前容器的字段与当前单据上的方案的字段赋值.
				Object val = dbFormDataDyc.get(formProps.getName());
				// In add mode every field except stepname is reset to its default value, so the
				// step rows keep their stepname values while everything else is blanked.
				if (!"stepname".equals(formProps.getName()) && this.isAddScheme && formProps instanceof FieldProp) {
					// 当进行添加方案时(直接全清空), 重置为默认值.
					val = ((FieldProp) formProps).getDefValue();
				}
				this.view.getModel().setValue(formProps.getName(), val, index);
			}

			// 子单据体字段赋值
			if ("subentryentity".equals(formProps.getName())) {
				Object val = dbFormDataDyc.get(formProps.getName());
				if (this.isAddScheme && formProps instanceof FieldProp) {
					// 当进行添加方案时(直接全清空), 重置为默认值.
					val = ((FieldProp) formProps).getDefValue();
				}

				this.view.getModel().setValue(formProps.getName(), val, index);
			}


		}
	}

	/**
	 * 将前台动态对象及分录选中行保存为方案json.
	 *
	 * @param filterObj 前台动态对象数据包
	 *
	 * @return 转换后的方案字符串
	 */
	private String toJson(DynamicObject filterObj) {
		// Non-database properties are serialized too (setOnlyDbProperty(false)), so display-only
		// form fields survive in the scheme.
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(filterObj.getDynamicObjectType());

		DcJsonSerializer jser = new DcJsonSerializer(binder);
		jser.setIsLocaleValueFull(true);

		binder.setOnlyDbProperty(false);

		String filterStr = jser.serializeToString(filterObj, null);

		// The stored JSON has two keys: CUST_FILTERS holds the serialized form object, and
		// CUST_SELECTROWS maps each entry key to its selected row indexes.
		Map<String, Object> param = new HashMap<>(16);
		param.put(CUST_FILTERS, filterStr);
		Map<String, EntityType> entityEntitypeMap = EntityMetadataCache.getDataEntityType(filterObj.getDataEntityType().getName()).getAllEntities();
		Map<String, int[]> entrySelRowsMap = new HashMap<>(16);
		//record entry select rows
		for (Map.Entry<String, EntityType> entityTypeEntry : entityEntitypeMap.entrySet()) {
			// Every entry except the scheme list is recorded. The cast requires each such entry to
			// be shown through an EntryGrid control.
			if (entityTypeEntry.getValue() instanceof EntryType && !this.schemeEntryKey.equals(entityTypeEntry.getKey())) {
				int[] selectRows = ((EntryGrid) this.view.getControl(entityTypeEntry.getKey())).getSelectRows();
				entrySelRowsMap.put(entityTypeEntry.getKey(), selectRows);
			}
		}
		//put entry select rows to param
		param.put(CUST_SELECTROWS, entrySelRowsMap);
		return SerializationUtils.toJsonString(param);
	}

	/**
	 * json字符串转动态对象
	 *
	 * @param schemeJson json字符串
	 *
	 * @return 转换后的动态对象
	 */
	private DynamicObject toDynamicObject(String schemeJson) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(this.formId);
		String appId = this.view.getFormShowParameter().getAppId();
		// An empty or missing string yields a blank object with the same default step rows as
		// initSchemesList (four rows for "cal", five otherwise).
		if (StringUtils.isEmpty(schemeJson)) {
			DynamicObject dynamicObject = new DynamicObject(type);
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			for (int i = 1; i <= 5; i++) {
				if (! "cal".equals(appId) || i != 2) {
					DynamicObject dynamicObjectDefault = entryentity.addNew();
					dynamicObjectDefault.set("seq", i);
					dynamicObjectDefault.set("stepname", Integer.valueOf(i + "0"));
				}
			}
			return dynamicObject;
		}
		Map<String, Object> filterMap = (Map) SerializationUtils.fromJsonString(schemeJson, HashMap.class);
		// 获取方案中的自定义过滤条件数据
		String custfilters = (String) filterMap.get(CUST_FILTERS);

		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		DynamicObject fromDataDyc = (DynamicObject) jser.deserializeFromString(custfilters, null);
		DynamicObjectCollection entryentity = fromDataDyc.getDynamicObjectCollection("entryentity");
		// A stored step entry with fewer rows than expected (under 4 for "cal", under 5 otherwise)
		// gets the full set of default step rows appended.
		if (("cal".equals(appId) && entryentity.size() < 4) || (! "cal".equals(appId) && entryentity.size() < 5)) {
			for (int i = 1; i <= 5; i++) {
				if (! "cal".equals(appId) || i != 2) {
					DynamicObject dynamicObjectDefault = entryentity.addNew();
					dynamicObjectDefault.set("seq", i);
					dynamicObjectDefault.set("stepname", Integer.valueOf(i + "0"));
				}
			}
		}
		// Loads reference data for the deserialized object against the form type before it is
		// copied onto the form.
		BusinessDataReader.loadRefence(new DynamicObject[] { fromDataDyc }, type);
		return fromDataDyc;
	}

	/**
	 * 遍历所有的控件 获取所有控件的key值，放入到keySet集合内。
	 */
	private void initFilterFieldKeySet(Set<String> keySet, Container container) {
		// A DateRangeEdit binds two fields, so both its start and end keys are added. Nested
		// containers are searched recursively, so fields in any sub-panel count.
		for (Control control : container.getItems()) {
			if (control instanceof DateRangeEdit) {
				DateRangeEdit rangeEdit = (DateRangeEdit) control;
				keySet.add(rangeEdit.getStartDateFieldKey());
				keySet.add(rangeEdit.getEndDateFieldKey());
			} else if (control instanceof FieldEdit) {
				keySet.add(control.getKey());
			} else if (control instanceof Container) {
				this.initFilterFieldKeySet(keySet, (Container) control);
			}
		}
	}

	/**
	 * 当前选中为方案的行.
	 * select entry rows with scheme json object then set scheme
	 *
	 * @param filterSchemeStr 方案序列化后的字段串
	 */
	private void selectEntryRows(String filterSchemeStr) {
		//custom record entry rows
		Map<String, Object> filterMap = null;
		// A string that cannot be parsed is logged and treated as an empty map, so no rows are
		// reselected.
		try {
			filterMap = (Map) SerializationUtils.fromJsonString(filterSchemeStr, HashMap.class);
		} catch (Exception e) {
			//a scheme that can't be converted leads to an empty hashmap
			logger.error("方案转换失败", e);
			filterMap = new HashMap<>(10);
		}
		// JSON arrays come back as lists of Integer and are converted to the int[] that selectRows
		// needs. Keys whose control is not an EntryGrid, and empty lists, are skipped.
		Map<String, List<Integer>> entrySelRowsMap = (Map<String, List<Integer>>) filterMap.get(CUST_SELECTROWS);
		//reselect rows to entry
		if (entrySelRowsMap != null) {
			for (Map.Entry<String, List<Integer>> entrySelRowsEntry : entrySelRowsMap.entrySet()) {
				Control entryGrid = this.view.getControl(entrySelRowsEntry.getKey());
				if (entryGrid instanceof EntryGrid) {
					List<Integer> selectRowIndexs = entrySelRowsEntry.getValue();
					if (selectRowIndexs.isEmpty()) {
						continue;
					}
					int[] selectRowIndexArrays = new int[selectRowIndexs.size()];
					for (int i = 0; i < selectRowIndexs.size(); i++) {
						selectRowIndexArrays[i] = ((Integer) selectRowIndexs.get(i)).intValue();
					}
					//select rows to entry
					((EntryGrid)entryGrid).selectRows(selectRowIndexArrays, 0);
				}

			}
		}
	}

}
