package cn.pririvo.aitutor.service.generated
