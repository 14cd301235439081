/*
 * Reads the sample library entity bfqc_samplelib. getQualitySchemeByLibId loads the library by id
 * and then the bfqc_qualityscheme record that its qualityscheme field references, whose entry
 * cpointentry lists the scheme's check points.
 */
package kd.fi.qitc.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SampleLibEntityUtil {

    public static DynamicObject getQualitySchemeByLibId(Long sampleLibId) {
        QFilter filterId = new QFilter("id", "=", sampleLibId);
        DynamicObject sampleLib = BusinessDataServiceHelper.loadSingle("bfqc_samplelib", "id,qualityscheme", new QFilter[] {filterId});
        // 样本库关联的质检方案
        QFilter filterScheme = new QFilter("id", "=", sampleLib.get("qualityscheme.id"));
        return BusinessDataServiceHelper.loadSingle("bfqc_qualityscheme", "id,cpointentry.checkpoint", new QFilter[] {filterScheme});
    }
}
