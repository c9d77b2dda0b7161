/*
 * Lets the user pick a cost type on a small dialog and hands the choice back to the form that
 * opened it. The caller's "costType" custom parameter is used twice: after binding it presets the
 * field, and during lookup it limits the list to cost types with that cost type's currency. The
 * "import" button returns the chosen cost type to the parent and closes the dialog, but only once
 * a cost type is filled.
 */
package kd.macc.cad.formplugin.price;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OutPurchaseFromCostInfoEdit extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit costtype = this.getControl("costtype");
        costtype.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                String costType = (String)OutPurchaseFromCostInfoEdit.this.getView().getFormShowParameter().getCustomParam("costType");
                // Needs the "costType" parameter to be a numeric id string, because Long.valueOf
                // parses it directly; the currency read here becomes an extra filter on the lookup
                // list.
                DynamicObject costTypeDO = QueryServiceHelper.queryOne("cad_costtype", "currency", new QFilter[]{new QFilter("id", "=", Long.valueOf(costType))});
                ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("currency", "=", costTypeDO.get("currency")));
            }
        });
        // Without this registration, the "import" button would never reach click.
        addClickListeners(new String[]{"import"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String costType = (String)getView().getFormShowParameter().getCustomParam("costType");
        if(costType!=null) {
            getModel().setValue("costtype",costType);
            getView().updateView("costtype");
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        // An empty cost type reads back as 0, so the zero check is the one that catches an unset
        // field. Any click then shows the prompt instead of returning.
        Long costTypeId = (Long)this.getModel().getDataEntity().getLong("costtype.id");
        if (costTypeId == null || costTypeId == 0L) {
            String msg = ResManager.loadKDString("请填写“成本类型”。", "OutPurchaseFromCostInfoEdit_0", "macc-cad-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
        } else {
            if ("import".equals(((Button)evt.getSource()).getKey())) {
                this.getView().returnDataToParent(this.getModel().getValue("costtype"));
                this.getView().close();
            }
        }
    }

}
